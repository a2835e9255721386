package prideto.json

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
  def apply(obj:Any) = (obj match {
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
  
} // companion object OJsonValue
