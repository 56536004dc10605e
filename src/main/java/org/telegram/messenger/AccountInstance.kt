package org.telegram.messenger

import org.telegram.tgnet.ConnectionsManager

/** One account's controllers. */
class AccountInstance private constructor(val currentAccount: Int) {
    val notificationCenter: NotificationCenter get() = NotificationCenter.getInstance(currentAccount)
    val messagesController: MessagesController get() = MessagesController.getInstance(currentAccount)
    val connectionsManager: ConnectionsManager get() = ConnectionsManager.getInstance(currentAccount)
    val userConfig: UserConfig get() = UserConfig.getInstance(currentAccount)
    val mediaDataController: MediaDataController get() = MediaDataController.getInstance(currentAccount)
    val sendMessagesHelper: SendMessagesHelper get() = SendMessagesHelper.getInstance(currentAccount)
    val fileLoader: FileLoader get() = FileLoader.getInstance(currentAccount)
    val fileRefController: FileRefController get() = FileRefController.getInstance(currentAccount)

    companion object {
        private val instances = List(4) { lazy { AccountInstance(it) } }

        fun getInstance(account: Int): AccountInstance = instances[account].value
    }
}
