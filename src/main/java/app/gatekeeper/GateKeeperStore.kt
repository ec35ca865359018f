/*
 * Keeps gatekeeper flags per app ID in nested concurrent maps. Each save replaces that app's whole
 * set, and if a list repeats a name, the last entry wins.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperStore {
    private val gateKeepers: ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>> = ConcurrentHashMap()

    fun getGateKeepersForApp(appId: String): List<GateKeeper>? {
        // Returns null for an app never saved, but an empty list for one saved with no flags.
        return gateKeepers[appId]?.map { it.value }
    }

    fun saveGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val gateKeepersMap = ConcurrentHashMap<String, GateKeeper>()

        for (gateKeeper in gateKeeperList) {
            gateKeepersMap[gateKeeper.name] = gateKeeper
        }

        gateKeepers[appId] = gateKeepersMap
    }
}
