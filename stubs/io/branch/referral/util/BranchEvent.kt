// Stand-in for the Branch SDK's events, which are sent to Branch's servers: logEvent logs the whole event
// (name, fields, custom data, content items) as one JSON line under the tag BranchSDK.
package io.branch.referral.util

import android.content.Context
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chained setters fill the event; logEvent copies those fields, adds the name, custom data and
 * each content item's metadata, and passes one JSON string to Branch.log.
 */
enum class BRANCH_STANDARD_EVENT { ADD_TO_CART, PURCHASE, ADD_PAYMENT_INFO, COMPLETE_REGISTRATION, VIEW_ITEM, VIEW_ITEMS }

enum class BranchContentSchema { COMMERCE_PRODUCT }

enum class CurrencyType { MYR, SGD }

class ContentMetadata {
    var contentSchema: BranchContentSchema? = null
    var productName: String? = null
    var sku: String? = null
    var price: Double? = null
    var quantity: Double? = null
    var currencyType: CurrencyType? = null
    val customMetadata = HashMap<String, String>()

    fun setContentSchema(schema: BranchContentSchema) = apply { contentSchema = schema }

    fun toJson(): JSONObject = JSONObject().put("content_schema", contentSchema).put("product_name", productName)
        .put("sku", sku).put("price", price).put("quantity", quantity).put("currency", currencyType)
        .put("custom_metadata", JSONObject(customMetadata as Map<*, *>))
}

class BranchEvent(private val eventName: String) {
    private val fields = JSONObject()
    private val customData = JSONObject()
    private val contentItems = ArrayList<BranchUniversalObject>()

    constructor(event: BRANCH_STANDARD_EVENT) : this(event.name)

    fun setTransactionID(transactionID: String) = set("transaction_id", transactionID)
    fun setCurrency(currency: CurrencyType?) = set("currency", currency)
    fun setRevenue(revenue: Double) = set("revenue", revenue)
    fun setShipping(shipping: Double) = set("shipping", shipping)
    fun setTax(tax: Double) = set("tax", tax)
    fun setDescription(description: String) = set("description", description)
    fun setSearchQuery(searchQuery: String) = set("search_query", searchQuery)

    fun addCustomDataProperty(name: String, value: String) = apply { customData.put(name, value) }
    fun addContentItems(vararg items: BranchUniversalObject) = apply { contentItems.addAll(items) }
    fun addContentItems(items: List<BranchUniversalObject>) = apply { contentItems.addAll(items) }

    private fun set(name: String, value: Any?) = apply { fields.put(name, value) }

    fun logEvent(context: Context): Boolean {
        val items = JSONArray(contentItems.map { it.contentMetadata.toJson() })
        Branch.log(JSONObject(fields.toString()).put("name", eventName).put("custom_data", customData).put("content_items", items).toString())
        // Always true in this stub, unlike the Branch SDK, whose logEvent returns false when no
        // Branch instance is set up.
        return true
    }
}
