/*
 * Defines the tokens a JSON lexer yields, each tagged with its source line. Punctuation tokens
 * print their symbol in quotes, value tokens print it bare, and numbers keep their digits as
 * strings with separate sign flags.
 */
package prideto.json

sealed trait OJsonToken {
  def symbol: String

  def line: Int

  override def toString(): String = s"""'$symbol' (line: $line)"""
}

object OJsonToken {
  case class L_Brace(line: Int) extends OJsonToken {
    def symbol = "{"
  }

  case class R_Brace(line: Int) extends OJsonToken {
    def symbol = "}"
  }

  case class L_Bracket(line: Int) extends OJsonToken {
    def symbol = "["
  }

  case class R_Bracket(line: Int) extends OJsonToken {
    def symbol = "]"
  }

  case class Comma(line: Int) extends OJsonToken {
    def symbol = ","
  }

  case class Colon(line: Int) extends OJsonToken {
    def symbol = ":"
  }

  case class EOF(line: Int) extends OJsonToken {
    def symbol = "<EOF>"
  }

  trait Value extends OJsonToken {
    override def toString(): String = s"${symbol} (line: $line)"
  }

  object Value {

    case class Null_(line: Int) extends Value {
      def symbol = "null"
    }

    case class String_(line: Int, value: String) extends Value {
      def symbol = s"String($value)"
    }

    case class Int_(line: Int, neg: Boolean, intpart: String) extends Value {
      /**
       * An empty intpart prints as "0" and drops the sign, so Int_(1, true, "") shows Int(0).
       */
      def render: String = intpart match {
        case "" => "0"
        case _ => s"""${if (neg) "-" else ""}$intpart"""
      }

      def symbol = s"Int($render)"
    }

    /**
     * A positive clz means the number is below one: intpart is ignored and clz - 1 zeros are
     * placed after the point.
     */
    case class Float_(line: Int, neg: Boolean, intpart: String, clz: Int,
                      fracpart: String, eneg: Boolean, exppart: String) extends Value {

      def symbol = {
        // For example, clz = 3 with fracpart "5" gives "0.00" and then "0.005", while clz = 7
        // gives "0.(6 zeros)5".
        val lz = if (clz > 0) {
          if (clz < 5)
            "0." + ("0" * (clz - 1))
          else
            s"0.(${clz - 1} zeros)"
        } else ""

        val mantissa = if (lz.isEmpty)
          s"$intpart.$fracpart"
        else
          s"$lz$fracpart"

        s"Float(${if (neg) "-" else ""}$mantissa,${if (eneg) "-" else ""}$exppart)"
      }
    }

    object Float_ {
      /**
       * clz = 1 with empty parts renders as Float(0.,) or Float(-0.,).
       */
      def zero(line: Int, neg: Boolean) = Float_(line, neg, "", 1, "", eneg = false, "")
    }

    object Int_ {
      def zero(line: Int) = Int_(line, neg = false, "")
    }

    case class True(line: Int) extends Value {
      def symbol = "true"
    }

    case class False(line: Int) extends Value {
      def symbol = "false"
    }

  }

}
