package jp.renvomex.recoris.models

/**
 * Posted on EventBus when the user signs in or out.
 */
class AccountEvent(val isLoggedIn: Boolean)
