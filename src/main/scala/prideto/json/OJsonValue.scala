package prideto.json

import scala.reflect.ClassTag

/** A JSON value: an object, an array, a scalar of the companion, a [[OJsonValue.Lost]] step or
 *  a value with its path from the root.
 */
trait OJsonValue {
  import OJsonValue._

  /** Convert the value to an instance of type `T`; throws if it can't be converted. */
  def extract[T](implicit ctag: ClassTag[T]): T

  /** `None` for a lost or null value, `Some` of [[extract]] otherwise. */
  def extractOption[T](implicit ctag: ClassTag[T]): Option[T] = this match {
    case _: Lost | Null_ | OJsonValueWithPath(_: Lost | Null_, _) => None
    case _ => Some(extract[T])
  }

  /** The elements of an array, each extracted to `T`; throws if this is not an array. */
  def extractArray[T](implicit ctag: ClassTag[T]): Traversable[T] = extract[OJsonArray].mapExtract[T]

  /** `None` for a lost or null value, `Some` of [[extractArray]] otherwise. */
  def extractArrayOption[T](implicit ctag: ClassTag[T]): Option[Traversable[T]] =
    extractOption[OJsonArray].map(_.mapExtract[T])

  /** Convert to pretty-printed JSON, indented by `tabsize` spaces a level from `level`. */
  def toPretty(tabsize: Int, level: Int): String

  /** The value under `key`, or `Lost` if there is none. */
  def subJson(key: String): OJsonValueWithPath

  /** The value at `index`; a value that is not an array has none, so it gives `Lost`. */
  def subJson(index: Int): OJsonValueWithPath = OJsonValueWithPath(Lost(index))
}

/** Companion to the [[OJsonValue]] trait. 
 */
object OJsonValue {
  /** Create a `ClassTag`. */
  def classTagOf[T](implicit ctag: reflect.ClassTag[T]) = ctag
  
  /** Create a `ClassTag`. */
  def ~[T](implicit ctag: reflect.ClassTag[T]) = ctag

  /** Utility function that tries to convert anything to a [[OJsonValue]]. 
   *  @param obj the value to convert.
   *  @return the `OJsonValue` representing `obj`.
   */
  def apply(obj:Any): OJsonValue = (obj match {
    // Null is mapped first because the type patterns below never match null, and it would
    // otherwise reach the ClassCastException case.
    case null => Null_
    case v => v
  }) match {
    case b:Boolean        => Bool_(b)
    case s:String         => String_(s)
    case d:Int            => Int_(d)
    case d:Long           => Int_(d)
    case d:java.math.BigInteger => Int_(d)
    case d:Byte           => Int_(d.toInt)
    case d:Char           => Int_(d.toInt)
    case d:Float          => Float_(d.toDouble)
    case d:Double         => Float_(d)
    case d:java.math.BigDecimal => Float_(d)
    // This case must stay above the OJsonValue case, since a wrapper is itself an OJsonValue and
    // would otherwise be kept with its path.
    case v:OJsonValueWithPath => v.json  // warning: this looses the path!!
    case v:OJsonValue     => v
    // Map must stay above Iterable, since a Map is an Iterable and would otherwise become an array
    // of pairs.
    case obj:Map[_,_]     => OJsonObject(obj.toSeq)
    case obj:Iterable[_]  => OJsonArray(obj)
    case _                => throw new ClassCastException("Type conversion failed: Unknown type")
  }

  /** Class tag for [[String]] */
  final val CT_String = classTagOf[String]
  /** Class tag for [[java.math.BigInteger]] */
  final val CT_BigInteger = classTagOf[java.math.BigInteger]
  /** Class tag for [[java.math.BigDecimal]] */
  final val CT_BigDecimal = classTagOf[java.math.BigDecimal]

  /** A value without members: `toPretty` gives its compact form and every key is `Lost`. */
  sealed trait Scalar extends OJsonValue {
    /** The value for each type it can give. */
    protected def give: PartialFunction[ClassTag[_], Any]

    def extract[T](implicit ctag: ClassTag[T]): T = give.applyOrElse(ctag, { c: ClassTag[_] =>
      throw new ClassCastException(s"Type conversion failed: $this is no $c")
    }).asInstanceOf[T]

    def toPretty(tabsize: Int, level: Int): String = toString

    def subJson(key: String): OJsonValueWithPath = OJsonValueWithPath(Lost(key))
  }

  /** The numeric types a number gives; the integer types take its integer part. Each fails if
   *  the number overflows it.
   */
  private def number(d: java.math.BigDecimal): PartialFunction[ClassTag[_], Any] = {
    case ClassTag.Int    => d.toBigInteger.intValueExact
    case ClassTag.Long   => d.toBigInteger.longValueExact
    case CT_BigInteger   => d.toBigInteger
    case ClassTag.Double if !d.doubleValue.isInfinite => d.doubleValue
    case CT_BigDecimal   => d
  }

  /** JSON `null` */
  case object Null_ extends Scalar {
    protected def give = PartialFunction.empty
    override def toString = "null"
  }

  /** JSON `true` or `false` */
  case class Bool_(b: Boolean) extends Scalar {
    protected def give = { case ClassTag.Boolean => b }
    override def toString = b.toString
  }

  /** JSON string */
  case class String_(s: String) extends Scalar {
    protected def give = { case CT_String => s }
    override def toString = "\"" + s + "\""
  }

  /** JSON integer, with all its digits */
  case class Int_(i: java.math.BigInteger) extends Scalar {
    protected def give = number(new java.math.BigDecimal(i))
    override def toString = i.toString
  }

  object Int_ {
    def apply(l: Long): Int_ = Int_(java.math.BigInteger.valueOf(l))
  }

  /** JSON number with a fraction or an exponent, with all its digits */
  case class Float_(d: java.math.BigDecimal) extends Scalar {
    protected def give = number(d)
    override def toString = d.toString
  }

  object Float_ {
    def apply(d: Double): Float_ = Float_(java.math.BigDecimal.valueOf(d))
  }

  /** Placeholder for a step that found nothing; `path` leads to it. Extracting it fails. */
  case class Lost(path: Seq[String]) extends Scalar {
    protected def give = throw new NoSuchElementException("No JSON value at " + OJsonPath.pathToString(path))
  }

  object Lost {
    def apply(key: String): Lost = Lost(Seq(key))
    def apply(index: Int): Lost = Lost(Seq(index.toString))
  }

  /** The value of a lexer's value token. */
  def Strict(token: OJsonToken.Value): OJsonValue = token match {
    case _: OJsonToken.Value.Null_   => Null_
    case _: OJsonToken.Value.True    => Bool_(true)
    case _: OJsonToken.Value.False   => Bool_(false)
    case t: OJsonToken.Value.String_ => String_(t.value)
    case t: OJsonToken.Value.Int_    => Int_(new java.math.BigInteger(t.render))
    case t: OJsonToken.Value.Float_  =>
      val mantissa = if (t.clz > 0) "0." + ("0" * (t.clz - 1)) + t.fracpart else t.intpart + "." + t.fracpart
      Float_(new java.math.BigDecimal((if (t.neg) "-" else "") + mantissa + "E" +
        (if (t.eneg) "-" else "") + (if (t.exppart.isEmpty) "0" else t.exppart)))
  }

} // companion object OJsonValue
