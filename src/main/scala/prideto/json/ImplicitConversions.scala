package prideto.json

/**
 * With ImplicitConversions._ imported, a node can be used wherever a String, number, Boolean,
 * Option or Traversable of these is expected, and the expected type alone picks the conversion.
 * The plain conversions call extract, which throws when the value cannot be converted. Such a
 * failure surfaces at an ordinary assignment with no visible call. For example, `val n: Int =
 * node` throws when the node holds 3123412348234, while `val n: Long = node` does not. Each
 * conversion has a second form taking OJsonValueWithPath. That form reads from jwp.json directly
 * rather than through the wrapper. The result is the same for extract, because the wrapper's
 * extract also delegates to json.extract. When adding a target type, add both forms so that
 * wrapped and unwrapped values convert the same way.
 */
object ImplicitConversions {
  
  // ===========================================================================
  // Implicit conversions
  // ===========================================================================

  /** Implicit conversion to a string */
  implicit def jsonToString(json:OJsonValue):String = json.extract[String]
  /** Implicit conversion to an integer */
  implicit def jsonToInt(json:OJsonValue):Int = json.extract[Int]
  /** Implicit conversion to a long integer */
  implicit def jsonToLong(json:OJsonValue):Long = json.extract[Long]
  /** Implicit conversion to a big integer */
  implicit def jsonToBigInteger(json:OJsonValue):java.math.BigInteger = json.extract[java.math.BigInteger]
  /** Implicit conversion to a double (floating point) */
  implicit def jsonToDouble(json:OJsonValue):Double = json.extract[Double]
  /** Implicit conversion to a big decimal */
  implicit def jsonToBigDecimal(json:OJsonValue):java.math.BigDecimal = json.extract[java.math.BigDecimal]
  /** Implicit conversion to a boolean */
  implicit def jsonToBoolean(json:OJsonValue):Boolean = json.extract[Boolean]

  /** Implicit conversion to an option of a string */
  implicit def jsonToStringOption(json:OJsonValue):Option[String] = json.extractOption[String]
  /** Implicit conversion to an option of an integer */
  implicit def jsonToIntOption(json:OJsonValue):Option[Int] = json.extractOption[Int]
  /** Implicit conversion to an option of a long integer */
  implicit def jsonToLongOption(json:OJsonValue):Option[Long] = json.extractOption[Long]
  /** Implicit conversion to an option of a big integer */
  implicit def jsonToBigIntegerOption(json:OJsonValue):Option[java.math.BigInteger] = json.extractOption[java.math.BigInteger]
  /** Implicit conversion to an option of a double (floating point) */
  implicit def jsonToDoubleOption(json:OJsonValue):Option[Double] = json.extractOption[Double]
  /** Implicit conversion to an option of a big decimal */
  implicit def jsonToBigDecimalOption(json:OJsonValue):Option[java.math.BigDecimal] = json.extractOption[java.math.BigDecimal]
  /** Implicit conversion to an option of a boolean */
  implicit def jsonToBooleanOption(json:OJsonValue):Option[Boolean] = json.extractOption[Boolean]

  /** Implicit conversion to an array of strings */
  implicit def jsonToStringArray(json:OJsonValue):Traversable[String] = json.extractArray[String]
  /** Implicit conversion to an array of integers */
  implicit def jsonToIntArray(json:OJsonValue):Traversable[Int] = json.extractArray[Int]
  /** Implicit conversion to an array of long integers */
  implicit def jsonToLongOArray(json:OJsonValue):Traversable[Long] = json.extractArray[Long]
  /** Implicit conversion to an array of big integers */
  implicit def jsonToBigIntegerArray(json:OJsonValue):Traversable[java.math.BigInteger] = json.extractArray[java.math.BigInteger]
  /** Implicit conversion to an array of doubles (floating point) */
  implicit def jsonToDoubleArray(json:OJsonValue):Traversable[Double] = json.extractArray[Double]
  /** Implicit conversion to an array of big decimals */
  implicit def jsonToBigDecimalArray(json:OJsonValue):Traversable[java.math.BigDecimal] = json.extractArray[java.math.BigDecimal]
  /** Implicit conversion to an array of booleans */
  implicit def jsonToBooleanArray(json:OJsonValue):Traversable[Boolean] = json.extractArray[Boolean]

  /** Implicit conversion to an option of array of strings */
  implicit def jsonToStringArrayOption(json:OJsonValue):Option[Traversable[String]] = json.extractArrayOption[String]
  /** Implicit conversion to an option of array of integers */
  implicit def jsonToIntArrayOption(json:OJsonValue):Option[Traversable[Int]] = json.extractArrayOption[Int]
  /** Implicit conversion to an option of array of  long integers */
  implicit def jsonToLongOArrayOption(json:OJsonValue):Option[Traversable[Long]] = json.extractArrayOption[Long]
  /** Implicit conversion to an option of array of big integers */
  implicit def jsonToBigIntegerArrayOption(json:OJsonValue):Option[Traversable[java.math.BigInteger]] = json.extractArrayOption[java.math.BigInteger]
  /** Implicit conversion to an option of array of doubles (floating point) */
  implicit def jsonToDoubleArrayOption(json:OJsonValue):Option[Traversable[Double]] = json.extractArrayOption[Double]
  /** Implicit conversion to an option of array of big decimals */
  implicit def jsonToBigDecimalArrayOption(json:OJsonValue):Option[Traversable[java.math.BigDecimal]] = json.extractArrayOption[java.math.BigDecimal]
  /** Implicit conversion to an option of array of booleans */
  implicit def jsonToBooleanArrayOption(json:OJsonValue):Option[Traversable[Boolean]] = json.extractArrayOption[Boolean]

  /** Implicit conversion to a string */
  implicit def jsonToString(jwp:OJsonValueWithPath):String = jwp.json.extract[String]
  /** Implicit conversion to an integer */
  implicit def jsonToInt(jwp:OJsonValueWithPath):Int = jwp.json.extract[Int]
  /** Implicit conversion to a long integer */
  implicit def jsonToLong(jwp:OJsonValueWithPath):Long = jwp.json.extract[Long]
  /** Implicit conversion to a big integer */
  implicit def jsonToBigInteger(jwp:OJsonValueWithPath):java.math.BigInteger = jwp.json.extract[java.math.BigInteger]
  /** Implicit conversion to a double (floating point) */
  implicit def jsonToDouble(jwp:OJsonValueWithPath):Double = jwp.json.extract[Double]
  /** Implicit conversion to a big decimal */
  implicit def jsonToBigDecimal(jwp:OJsonValueWithPath):java.math.BigDecimal = jwp.json.extract[java.math.BigDecimal]
  /** Implicit conversion to a boolean */
  implicit def jsonToBoolean(jwp:OJsonValueWithPath):Boolean = jwp.json.extract[Boolean]

  /** Implicit conversion to an option of a string */
  implicit def jsonToStringOption(jwp:OJsonValueWithPath):Option[String] = jwp.json.extractOption[String]
  /** Implicit conversion to an option of an integer */
  implicit def jsonToIntOption(jwp:OJsonValueWithPath):Option[Int] = jwp.json.extractOption[Int]
  /** Implicit conversion to an option of a long integer */
  implicit def jsonToLongOption(jwp:OJsonValueWithPath):Option[Long] = jwp.json.extractOption[Long]
  /** Implicit conversion to an option of a big integer */
  implicit def jsonToBigIntegerOption(jwp:OJsonValueWithPath):Option[java.math.BigInteger] = jwp.json.extractOption[java.math.BigInteger]
  /** Implicit conversion to an option of a double (floating point) */
  implicit def jsonToDoubleOption(jwp:OJsonValueWithPath):Option[Double] = jwp.json.extractOption[Double]
  /** Implicit conversion to an option of a big decimal */
  implicit def jsonToBigDecimalOption(jwp:OJsonValueWithPath):Option[java.math.BigDecimal] = jwp.json.extractOption[java.math.BigDecimal]
  /** Implicit conversion to an option of a boolean */
  implicit def jsonToBooleanOption(jwp:OJsonValueWithPath):Option[Boolean] = jwp.json.extractOption[Boolean]

  /** Implicit conversion to an array of strings */
  implicit def jsonToStringArray(jwp:OJsonValueWithPath):Traversable[String] = jwp.json.extractArray[String]
  /** Implicit conversion to an array of integers */
  implicit def jsonToIntArray(jwp:OJsonValueWithPath):Traversable[Int] = jwp.json.extractArray[Int]
  /** Implicit conversion to an array of long integers */
  implicit def jsonToLongOArray(jwp:OJsonValueWithPath):Traversable[Long] = jwp.json.extractArray[Long]
  /** Implicit conversion to an array of big integers */
  implicit def jsonToBigIntegerArray(jwp:OJsonValueWithPath):Traversable[java.math.BigInteger] = jwp.json.extractArray[java.math.BigInteger]
  /** Implicit conversion to an array of doubles (floating point) */
  implicit def jsonToDoubleArray(jwp:OJsonValueWithPath):Traversable[Double] = jwp.json.extractArray[Double]
  /** Implicit conversion to an array of big decimals */
  implicit def jsonToBigDecimalArray(jwp:OJsonValueWithPath):Traversable[java.math.BigDecimal] = jwp.json.extractArray[java.math.BigDecimal]
  /** Implicit conversion to an array of booleans */
  implicit def jsonToBooleanArray(jwp:OJsonValueWithPath):Traversable[Boolean] = jwp.json.extractArray[Boolean]

  /** Implicit conversion to an option of array of strings */
  implicit def jsonToStringArrayOption(jwp:OJsonValueWithPath):Option[Traversable[String]] = jwp.json.extractArrayOption[String]
  /** Implicit conversion to an option of array of integers */
  implicit def jsonToIntArrayOption(jwp:OJsonValueWithPath):Option[Traversable[Int]] = jwp.json.extractArrayOption[Int]
  /** Implicit conversion to an option of array of  long integers */
  implicit def jsonToLongOArrayOption(jwp:OJsonValueWithPath):Option[Traversable[Long]] = jwp.json.extractArrayOption[Long]
  /** Implicit conversion to an option of array of big integers */
  implicit def jsonToBigIntegerArrayOption(jwp:OJsonValueWithPath):Option[Traversable[java.math.BigInteger]] = jwp.json.extractArrayOption[java.math.BigInteger]
  /** Implicit conversion to an option of array of doubles (floating point) */
  implicit def jsonToDoubleArrayOption(jwp:OJsonValueWithPath):Option[Traversable[Double]] = jwp.json.extractArrayOption[Double]
  /** Implicit conversion to an option of array of big decimals */
  implicit def jsonToBigDecimalArrayOption(jwp:OJsonValueWithPath):Option[Traversable[java.math.BigDecimal]] = jwp.json.extractArrayOption[java.math.BigDecimal]
  /** Implicit conversion to an option of array of booleans */
  implicit def jsonToBooleanArrayOption(jwp:OJsonValueWithPath):Option[Traversable[Boolean]] = jwp.json.extractArrayOption[Boolean]
}
