/*
 * Describes a database index by name, columns, per-column sort orders and uniqueness. Missing
 * orders are filled with ASC, and equality treats any name starting with index_ as matching
 * another such name.
 */
package unnamed

class IndexInfo(
    val name: String,
    val columns: List<String>,
    orders: List<String>,
    val unique: Boolean
) {
    // this will give default order for indices. Will be used for comparison
    var orders: List<String> = if (orders.isEmpty()) {
        // For example, columns [a, b] with empty orders become [ASC, ASC], which equals an index
        // given [ASC, ASC] explicitly.
        List(columns.size) { "ASC" }
    } else {
        orders
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // names starting with "index_" are treated as equal to each other
        if (other is IndexInfo) {
            // Only this object's prefix decides whether the names are compared by prefix or
            // compared exactly.
            val nameEquals: Boolean = if (this.name.startsWith("index_")) {
                other.name.startsWith("index_")
            } else {
                this.name == other.name
            }
            return nameEquals && unique == other.unique &&
                    columns == other.columns && orders == other.orders
        }
        return false
    }

    override fun hashCode(): Int {
        // Every index_ name hashes to the prefix's hash, so indices that equals matches by prefix
        // also share a hash code.
        val nameHashHash: Int = if (name.startsWith("index_")) {
            "index_".hashCode()
        } else {
            name.hashCode()
        }
        var result = nameHashHash
        result = 31 * result + if (unique) 1 else 0
        result = 31 * result + columns.hashCode()
        result = 31 * result + orders.hashCode()
        return result
    }

    override fun toString(): String {
        return "Index{" +
                "name='" + name + "\'" +
                ", unique=" + unique +
                ", columns=" + columns +
                ", orders=" + orders +
                "\'}"
    }
}
