// Stands in for the server's social and upload methods (the posts, comments and file parts that
// the app sends).
package org.telegram.tgnet

object SocialServer {
    fun answer(request: TLObject): TLObject? = null
}
