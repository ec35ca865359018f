package app.notice

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.util2.AppEnv

/**
 * The service status's notice: its message shown once per notice id, over whatever screen is up.
 */
object Notice {
    private val shownIds = HashSet<String>()

    @JvmStatic
    fun show(message: String, id: String) {
        if (message.isEmpty() || !shownIds.add(id)) return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(AppEnv.getContext(), message, Toast.LENGTH_LONG).show()
        }
    }
}
