// Stand-in for the Branch SDK's content object: an item an event is about, with its content metadata.
package io.branch.indexing

import io.branch.referral.util.ContentMetadata

class BranchUniversalObject {
    val contentMetadata = ContentMetadata()
}
