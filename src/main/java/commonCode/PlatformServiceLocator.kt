package commonCode

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android

class PlatformServiceLocator {
    /**
     * Created once on first use and shared, so both ten-second timeouts apply to every request
     * through it.
     */
    val httpClientEngine: HttpClientEngine by lazy {
        Android.create() {
            connectTimeout = 10 * 1000
            socketTimeout = 10 * 1000
        }
    }
}
