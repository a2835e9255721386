package prideto.json

import OJsonValue._
import reflect.ClassTag

  /** A JSON type that includes the path to go from the root to a given value. This is used to
   *  customize error message on extraction failure, e.g., display "/a/0/b" in:
   *  ```json
   *    { "a" : [ 1, 2, { "b" : [ "hello", { "nid":"N1", "text" : null, "id" : 111} ] }] }
   *  ```
   *  if the expected `id` to be a string rather than a integer.
   *  @constructor Create a new encapsulation of a JSON value with the extraction path
   *               from the root.
   *  @param json The underlying JSON value
   *  @param path The extraction path from the root to get `json`
   */
  case class OJsonValueWithPath(val json:OJsonValue, path:Seq[String]) extends OJsonValue {
// ========================================================================================

    // ----------------------------------------------------------------------------------------
    // Overriding OJsonValue
    // ----------------------------------------------------------------------------------------
  
    /** Convert to value to an instance of type `T`. If it can't be converted, an exception is thrown.
     *  Conversions should succeed for numeric types as long as there is no overflow.
     *  @example {{{
     *  scala> val array = OJsonArray(1, 3123412348234L, 3.5e123)
     *  scala> val shortArray = array.extractArray[Double] // ok
     *  scala> val intArray = array.extractArray[Int]      // fails for `3 123 412 348 234`
     *  }}}
     *
     *  @param ctag ClassTag of `T` (`T`'s type information)
     *  @tparam T The type to extract. Must have a ClassTag[T] available.
     *  @return An `T` populated with the value of `json`.
     */
    def extract[T](implicit ctag: ClassTag[T]): T = json.extract[T]

    /** Convert to pretty-printed JSON.
     *  @param tabsize The number of white spaces for each indent
     *  @param level The indent level of the output
     *  @return JSON serialization
     */
    def toPretty(tabsize:Int, level:Int): String = json.toPretty(tabsize, level)

    /** Compact-print the current node.
     *  @return JSON serialization
     */
    override def toString = json.toString

    /** Go one level deeper if this is a JSON object.
     * 
     *  @param key The key to the JSON value within this node
     *  @return The JSON node if the search was successful, `Lost` othersize.
     */
    def subJson(key: String): OJsonValueWithPath = json match {
      // A Lost node returns itself, so its path keeps pointing at the first step that failed and
      // later lookups do not extend it.
      case _: Lost        => this // already lost
      case array: OJsonArray =>
        // for convenience, we do try to make an array look like an object
        val nextPath = path :+ ("[" + key + "]")
        // On a miss the Lost is rebuilt with the extended path, so the wrapper and the Lost carry
        // the same path. For example, path Seq("a") with key "x" gives Seq("a", "[x]").
        array.subJson(key).json match {
          case _: Lost    =>
            OJsonValueWithPath(Lost(nextPath), nextPath)
          case v: OJsonValue =>
            OJsonValueWithPath(v, nextPath)
        }
      // Any other node, including objects, does its own lookup. Keys are appended bare, and
      // pathToString quotes those with reserved characters.
      case value: OJsonValue =>
        val nextPath = path :+ key
        value.subJson(key).json match {
          case _: Lost     =>
            OJsonValueWithPath(Lost(nextPath), nextPath)
          case ov: OJsonValue =>
            OJsonValueWithPath(ov, nextPath)
        }
    }
  
    /** Go one level deeper if this is a JSON array.
     *  @param index The index to the JSON value within this node
     *  @return The JSON node if the search was successful, `Lost` othersize.
     */
    override def subJson(index: Int): OJsonValueWithPath = json match {
      // As in subJson(key), the path stays at the first failed step.
      case _: Lost        => this // already lost
      case array: OJsonArray =>
        // For example, path Seq("a") with index 2 gives Seq("a", "[2]").
        val nextPath = path :+ ("[" + index + "]")
        array.subJson(index).json match {
          case _: Lost    =>
            OJsonValueWithPath(Lost(nextPath), nextPath)
          case v: OJsonValue =>
            OJsonValueWithPath(v, nextPath)
        }
      case value: OJsonValue =>
        // Here the index is appended as plain digits, such as "2", which pathToString renders as "
        // [2] ".
        val nextPath = path :+ index.toString
        value.subJson(index).json match {
          case _: Lost     =>
            OJsonValueWithPath(Lost(nextPath), nextPath)
          case ov: OJsonValue =>
            OJsonValueWithPath(ov, nextPath)
        }
    }
}

/** Factories for [[OJsonValueWithPath]]. */
object OJsonValueWithPath {
  /** Wrap `json` with a path made of the single `key`. */
  def apply(json: OJsonValue, key: String): OJsonValueWithPath = new OJsonValueWithPath(json, Seq(key))

  /** Wrap `json` with a path made of the single `index`. */
  def apply(json: OJsonValue, index: Int): OJsonValueWithPath = new OJsonValueWithPath(json, Seq(index.toString))

  /** Wrap a lost value with an empty path. */
  def apply(lost: Lost): OJsonValueWithPath = new OJsonValueWithPath(lost, Nil)
}
