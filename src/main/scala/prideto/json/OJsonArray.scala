/*
 * A JSON array node that is also a Scala IndexedSeq of OJsonValue. The companion converts every
 * element through OJsonValue(...). Match, also named ~=, recognises an array whether it is bare or
 * wrapped in OJsonValueWithPath. subJson gives path-tagged access to an element and returns a Lost
 * marker for an out-of-range index instead of throwing.
 */
package prideto.json

import scala.reflect.ClassTag

object OJsonArray {
    final val empty = new OJsonArray(IndexedSeq.empty)

    def apply() = empty

    def apply(a: Iterable[Any]) = new OJsonArray(a.map { v ⇒ OJsonValue(v) }.toIndexedSeq)

    object Match {
        def unapply(json: OJsonValue): Option[OJsonArray] = json match {
            case OJsonValueWithPath(j, p) ⇒
                j match {
                    case v: OJsonArray ⇒ Some(v)
                    case _             ⇒ None
                }
            case v: OJsonArray ⇒ Some(v)
            case _             ⇒ None
        }
    }

    val ~= = Match

}

case class OJsonArray(a: IndexedSeq[OJsonValue])
    extends OJsonValue with IndexedSeq[OJsonValue] {

    def apply(index: Int) = a(index)

    def length = a.length

    /**
     * key.toInt throws NumberFormatException on a non-numeric key, so only a numeric string
     * reaches the Lost handling.
     */
    def subJson(key: String): OJsonValueWithPath = subJson(key.toInt)

    override def subJson(index: Int) = {
        // For length 3, the indices -1 and 3 both give Lost(index).
        if (index < 0 || index >= length) {
            OJsonValueWithPath(OJsonValue.Lost(index))
        } else {
            OJsonValueWithPath(a(index), index)
        }
    }

    /**
     * ctag is not used; the array itself is cast to T.
     */
    override def extract[T](implicit ctag: ClassTag[T]): T = this.asInstanceOf[T]

    def mapExtract[T](implicit ctag: ClassTag[T]): IndexedSeq[T] = map { v ⇒ v.extract[T] }

    /**
     * Elements sit one tab deeper than the current level, and the closing bracket goes back to
     * this level's indent.
     */
    override def toPretty(tabsize: Int, level: Int) = {
        val tab = " " * tabsize
        val indent = tab * level
        "[\n" +
            a.map { x ⇒ indent + tab + x.toPretty(tabsize, level + 1) }.mkString(",\n") +
            "\n" + indent + "]"
    }

    override def toString = "[" + a.mkString(", ") + "]"

}
