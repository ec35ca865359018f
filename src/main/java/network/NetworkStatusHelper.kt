/*
 * Reports the device's connection type from the active NetworkInfo, the carrier name, and a DNS
 * server list collected in the background. init must run before getInstance: instance is lateinit,
 * so an earlier read throws UninitializedPropertyAccessException. networkType queries the system
 * on every read, and isOnline, isMobile and isWifi are each derived from a fresh read. dnsInfo
 * stays null until the coroutine started by updateDNSInfo finishes.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NetworkStatusHelper private constructor(private val context: Context) {

    /**
     * Written from a Default-dispatcher thread, so readers may see null or an older value.
     */
    var dnsInfo: String? = null
        private set

    enum class NetworkType(val typeName: String) {
        UNKNOWN("unknown"),
        OFFLINE("offline"),
        WIFI("wifi"),
        WIMAX("wimax"),
        MOBILE_2G("2G"),
        MOBILE_3G("3G"),
        LTE("LTE"),
        MOBILE("mobile")
    }

    /**
     * A failing activeNetworkInfo call (for example a missing permission) yields null, which
     * networkType reports as OFFLINE.
     */
    private fun fetchNetworkInfo(): NetworkInfo? {
        return (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .runCatching { activeNetworkInfo }.getOrNull()
    }

    fun getCarrierName(): String {
        // Returns an empty string when there is no telephony service, the cast fails, or the
        // operator name is null.
        return context.getSystemService(Context.TELEPHONY_SERVICE)?.let {
            it as? TelephonyManager
        }?.networkOperatorName.orEmpty()
    }

    val networkType: NetworkType
        get() {
            val networkInfo = fetchNetworkInfo()

            // No active network, or one that is not connected, both count as OFFLINE.
            if (networkInfo == null || !networkInfo.isConnected)
                return NetworkType.OFFLINE

            when (networkInfo.type) {
                ConnectivityManager.TYPE_MOBILE -> {
                    // Maps the radio subtype onto a generation. For example, HSPA gives MOBILE_3G,
                    // and a subtype not listed falls to MOBILE.
                    return when (networkInfo.subtype) {
                        TelephonyManager.NETWORK_TYPE_LTE -> NetworkType.LTE
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GPRS ->
                            NetworkType.MOBILE_2G

                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_HSPAP,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_EHRPD ->
                            NetworkType.MOBILE_3G

                        else -> NetworkType.MOBILE
                    }
                }

                ConnectivityManager.TYPE_WIMAX -> return NetworkType.WIMAX
                ConnectivityManager.TYPE_WIFI -> return NetworkType.WIFI
                else -> return NetworkType.UNKNOWN
            }
        }

    val isOnline: Boolean
        get() = networkType != NetworkType.OFFLINE

    val isMobile: Boolean
        get() {
            val currentType = networkType

            // LTE is counted as mobile along with the three other cellular types.
            return currentType == NetworkType.MOBILE || currentType == NetworkType.MOBILE_2G ||
                    currentType == NetworkType.MOBILE_3G || currentType == NetworkType.LTE
        }

    val isWifi: Boolean
        get() = networkType == NetworkType.WIFI

    fun updateDNSInfo() {
        // Each call makes a new scope that is never cancelled, so overlapping calls run at once
        // and the last to finish sets dnsInfo.
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            val builder = StringBuilder()
            val connectivityManager = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            when {
                // From API 23 only the active network's servers are read. Earlier releases gather
                // servers from all networks.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                    connectivityManager
                        .getLinkProperties(connectivityManager.activeNetwork)?.dnsServers
                        ?.forEach { inetAddress ->
                            builder.append(inetAddress.hostName, ", ")
                        }
                }

                else -> {
                    // collect the DNS servers of every known network
                    connectivityManager.allNetworks.forEach { network ->
                        connectivityManager.getLinkProperties(network)?.dnsServers
                            ?.forEach { inetAddress ->
                                builder.append(
                                    inetAddress.hostName,
                                    ", "
                                )
                            }
                    }
                }
            }

            dnsInfo = builder.toString()
        }
    }

    companion object {
        private lateinit var instance: NetworkStatusHelper

        fun init(context: Context) {
            // Keeps only the application context so no Activity is held by the singleton.
            val networkStatusHelper = NetworkStatusHelper(context.applicationContext)

            // The DNS scan starts before the instance is published, and dnsInfo fills in
            // asynchronously.
            networkStatusHelper.updateDNSInfo()
            setInstance(networkStatusHelper)
        }

        @JvmStatic
        fun getInstance(): NetworkStatusHelper {
            return instance
        }

        /**
         * Replaces the shared instance outright, which lets another helper stand in after init.
         */
        fun setInstance(ish: NetworkStatusHelper) {
            instance = ish
        }
    }
}
