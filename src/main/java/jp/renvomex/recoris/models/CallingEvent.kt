package jp.renvomex.recoris.models

import jp.renvomex.recoris.services.CallState

/**
 * Class notify Call State Event
 */
class CallingEvent(val callState: CallState)
