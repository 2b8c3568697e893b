package unnamed

/** A one-argument callback whose result callers ignore. */
interface ErrorListener : (Any?) -> Any
