/*
 * Holds one platform test entry: URL, status starting PENDING, and an optional media key.
 */
package unnamed

data class PlatformTestItem(
    val source: String,
    val displayName: String,
    var url: String,
    var status: TestStatus = TestStatus.PENDING,
    var mediaKey: String? = null
)
