/*
 * A JSON object node backed by a string-keyed Map and readable as a Scala Map. The companion turns
 * each key into a string with toString and wraps each value through OJsonValue(...). Match, also
 * named ~=, accepts a bare or a path-wrapped object. subJson returns the child tagged with its
 * key, or Lost(key) when the key is absent.
 */
package prideto.json

import scala.reflect.ClassTag

object OJsonObject {
    final val empty = new OJsonObject(Map.empty)

    def apply() = empty

    def apply(m: Seq[(Any, Any)]) =
        // Keys are stringified before toMap, so 1 becomes "1". If keys repeat, the later pair
        // wins: ("a",1),("a",2) gives a→2.
        new OJsonObject(m.map({ case (k, v) ⇒ (k.toString, OJsonValue(v)) }).toMap)

    object Match {
        def unapply(json: OJsonValue): Option[OJsonObject] = json match {
            case OJsonValueWithPath(j, p) ⇒
                j match {
                    case o: OJsonObject ⇒ Some(o)
                    case _              ⇒ None
                }
            case o: OJsonObject ⇒ Some(o)
            case _              ⇒ None
        }
    }

    val ~= = Match

}

case class OJsonObject(m: Map[String, OJsonValue])
    extends OJsonValue with scala.collection.DefaultMap[String, OJsonValue] {

    def get(key: String): Option[OJsonValue] = m.get(key)

    /**
     * Both toPretty and toString follow this Map's iteration order.
     */
    def iterator = m.iterator

    def subJson(key: String) = {
        m.get(key) match {
            case Some(v) ⇒ OJsonValueWithPath(v, key)
            case None    ⇒ OJsonValueWithPath(OJsonValue.Lost(key))
        }
    }

    override def extract[T](implicit ctag: ClassTag[T]): T = this.asInstanceOf[T]

    override def toPretty(tabsize: Int, level: Int) = {
        val tab = " " * tabsize
        val indent = tab * level
        "{\n" +
            m.map { kv ⇒
                // Each entry is indented one tab past the current level, and its value is rendered
                // at level+1.
                s"""$indent$tab"${kv._1}": ${kv._2.toPretty(tabsize, level + 1)}"""
            }.mkString(",\n") +
            "\n" + indent + "}"
    }

    override def toString = "{ " + m.map { kv ⇒ "\"" + kv._1 + "\": " + kv._2.toString }.mkString(", ") + " }"

}
