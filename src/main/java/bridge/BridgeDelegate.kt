package bridge

/** The activity that hosts a NativeBridge: MainActivity. */
interface BridgeDelegate
