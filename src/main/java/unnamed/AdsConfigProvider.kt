/*
 * A ConfigDefaultsSource that also applies a fetched remote config through updateConfig.
 */
package unnamed

/** A config source that also takes the fetched remote config (RemoteConfig.sources after a fetch). */
interface AdsConfigProvider : ConfigDefaultsSource {
    fun updateConfig(attachToActivity: Boolean)
}
