package org.telegram.messenger

import org.telegram.tgnet.ConnectionsManager

/** A per-account controller, with the account's other controllers at hand. */
open class BaseController(val currentAccount: Int) {
    val accountInstance: AccountInstance get() = AccountInstance.getInstance(currentAccount)
    val notificationCenter: NotificationCenter get() = accountInstance.notificationCenter
    val messagesController: MessagesController get() = accountInstance.messagesController
    val connectionsManager: ConnectionsManager get() = accountInstance.connectionsManager
    val userConfig: UserConfig get() = accountInstance.userConfig
    val sendMessagesHelper: SendMessagesHelper get() = accountInstance.sendMessagesHelper
    val fileLoader: FileLoader get() = accountInstance.fileLoader
    val fileRefController: FileRefController get() = accountInstance.fileRefController
}
