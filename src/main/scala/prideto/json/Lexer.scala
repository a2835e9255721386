/*
 * Splits a stream of UTF-8 bytes into JSON tokens, each tagged with the line it was read on. The
 * Akka flow appends a zero byte to the input and feeds every chunk into one mutable automaton per
 * materialization, then drains its token buffer after each chunk. The automaton keeps an integer
 * state, grouped into ranges for strings, numbers and the three literals, and advances one byte at
 * a time through bite. Partial strings, numbers and literals survive across chunk boundaries
 * because all buffers live in the automaton rather than in a chunk. Malformed input ends the
 * stream with an IllegalArgumentException that reports the line and state.
 */
package prideto.json

import java.nio.charset.{Charset, StandardCharsets}

import akka.NotUsed
import akka.stream.scaladsl.{Flow, Source}
import akka.util.ByteString

import scala.collection.mutable.ArrayBuffer

object OJsonLexerFlow {
  import OJsonLexerAutomaton._
  /**
   * Only UTF-8 is accepted, and the check runs when the flow is built rather than when it is run,
   * so a wrong charset fails before any byte is read.
   */
  def apply(charset: Charset = StandardCharsets.UTF_8): Flow[ByteString, OJsonToken, NotUsed] =
    if (charset != StandardCharsets.UTF_8) {
      throw new IllegalArgumentException(
        "The argument of `charset` must be `UTF-8`. " +
        "No other charset is available in the current version.")
    } else {
      // The appended 0x00 byte ends a trailing number or literal, which otherwise waits for a
      // terminator, and it yields the EOF token. Each materialization gets its own mutable
      // automaton, so runs of the same flow share no state.
      Flow[ByteString].concat(Source.single(ByteString(EOF))).
        statefulMapConcat { () =>
          // Created inside the statefulMapConcat factory, so each materialization gets a fresh
          // automaton and a fresh line counter starting at 1.
          val lexer = OJsonLexerAutomaton()
          // Every chunk is fully consumed before emit runs, so the tokens completed in that chunk
          // go downstream together and unfinished ones wait for later chunks.
          bytes => lexer.eat(bytes).emit
        }
    }
}

object OJsonLexerAutomaton {
  def apply(): OJsonLexerAutomaton = new OJsonLexerAutomaton()

  /**
   * The zero byte is used only as the end-of-input marker appended by the flow; an actual zero
   * byte in the data would also be treated as the end.
   */
  final val EOF: Byte       = 0x00.toByte
  final val BS: Byte        = 0x08.toByte
  final val TAB: Byte       = 0x09.toByte
  final val LF: Byte        = 0x0A.toByte
  final val FF: Byte        = 0x0C.toByte
  final val CR: Byte        = 0x0D.toByte
  final val Space: Byte     = 0x20.toByte
  final val DQ: Byte        = 0x22.toByte // Double Quotation Mark
  final val Comma: Byte     = 0x2C.toByte
  final val Plus: Byte      = 0x2B.toByte
  final val Colon: Byte     = 0x3A.toByte
  final val Minus: Byte     = 0x2D.toByte
  final val Period: Byte    = 0x2E.toByte
  final val Slash: Byte     = 0x2F.toByte
  final val Digit_0: Byte   = 0x30.toByte
  final val Digit_1: Byte   = 0x31.toByte
  final val Digit_2: Byte   = 0x32.toByte
  final val Digit_3: Byte   = 0x33.toByte
  final val Digit_4: Byte   = 0x34.toByte
  final val Digit_5: Byte   = 0x35.toByte
  final val Digit_6: Byte   = 0x36.toByte
  final val Digit_7: Byte   = 0x37.toByte
  final val Digit_8: Byte   = 0x38.toByte
  final val Digit_9: Byte   = 0x39.toByte
  final val Letter_A: Byte  = 0x41.toByte
  final val Letter_E: Byte  = 0x45.toByte
  final val Letter_F: Byte  = 0x46.toByte
  final val L_Bracket: Byte = 0x5B.toByte
  final val BackSlash: Byte = 0x5C.toByte
  final val R_Bracket: Byte = 0x5D.toByte
  final val Letter_a: Byte  = 0x61.toByte
  final val Letter_b: Byte  = 0x62.toByte
  final val Letter_e: Byte  = 0x65.toByte
  final val Letter_f: Byte  = 0x66.toByte
  final val Letter_l: Byte  = 0x6C.toByte
  final val Letter_n: Byte  = 0x6E.toByte
  final val Letter_r: Byte  = 0x72.toByte
  final val Letter_s: Byte  = 0x73.toByte
  final val Letter_t: Byte  = 0x74.toByte
  final val Letter_u: Byte  = 0x75.toByte
  final val L_Brace: Byte   = 0x7B.toByte
  final val R_Brace: Byte   = 0x7D.toByte

  /**
   * The state numbers form ascending, disjoint ranges (strings 2 to 7, numbers 10 to 19, true 24
   * to 27, false 30 to 34, null 37 to 40), and the order of the guards in bite depends on this.
   * Inner states are addressed as First plus an offset.
   */
  object State {
    final val Initial     =  1
    final val StringFirst =  2
    final val StringLast  =  7
    final val NumberFirst = 10
    final val NumberLast  = 19
    final val TrueFirst   = 24
    final val TrueLast    = 27
    final val FalseFirst  = 30
    final val FalseLast   = 34
    final val NullFirst   = 37
    final val NullLast    = 40
  }
}

class OJsonLexerAutomaton {
  import OJsonLexerAutomaton._
  import OJsonLexerAutomaton.State._

  /**
   * Every transition helper returns this instance, so each branch of bite has the same result type
   * as eat.
   */
  type Self = this.type

  /**
   * Any state other than Initial means a token has been started but not finished.
   */
  private[this] var state: Int = Initial

  /**
   * Holds the decoded characters of the string being read; escapes are appended here directly as
   * characters.
   */
  private[this] val strb  = new StringBuilder()
  /**
   * Collects raw bytes, either undecoded UTF-8 string bytes or the digits of the current number
   * part, and is drained into a String at each boundary.
   */
  private[this] val utf8b = ByteString.newBuilder
  /**
   * Completed tokens wait here until emit copies and clears them.
   */
  private[this] val tkb   = new ArrayBuffer[OJsonToken]()
  /**
   * Accumulates the four hex digits of a backslash-u escape, 16 bits in total.
   */
  private[this] var ucp   = 0 // Unicode (UTF-16) code point
  private[this] var neg   = false
  private[this] var intpart  = ""
  /**
   * Is 0 when the integer part starts with a nonzero digit. When the integer part is a lone zero
   * it starts at 1 and goes up by one for each zero directly after the decimal point, so 0.007
   * ends with clz 3 and fraction digits "7".
   */
  private[this] var clz      = -1 // Count of Leading Zeros
  private[this] var fracpart = ""
  private[this] var eneg     = false // denotes negative exponent
  private[this] var exppart  = ""
  /**
   * Counts only line feeds seen between tokens; a raw line feed inside a string is buffered as
   * text and not counted.
   */
  var line = 1

  import OJsonToken.Value

  /**
   * Backspace and form feed count as whitespace here, next to space, tab, CR and LF.
   */
  def isWhitespace(b: Byte): Boolean = b match {
    case Space | LF | CR | TAB | BS | FF => true
    case _ => false
  }

  /**
   * Numbers and the true, false and null literals end only on one of these bytes, so a byte such
   * as a colon right after 123 is rejected.
   */
  def isTerminator(b: Byte): Boolean = b match {
    case eot if isWhitespace(eot) => true
    case Comma | R_Brace | R_Bracket | EOF => true
    case _ => false
  }

  def isDigit(b: Byte) = Digit_0 <= b && b <= Digit_9
  def isNonZeroDigit(b: Byte) = Digit_1 <= b && b <= Digit_9

  /**
   * Shifts the accumulated value left by four bits and adds the digit, so the digits 0, 0, 4 and 1
   * give 0x41. Upper- and lowercase hex letters are both accepted.
   */
  def addHexDigit(n: Int, b: Byte): Int =
    if (isDigit(b)) {
      (n << 4) + (b - Digit_0)
    }
    else if (Letter_A <= b && b <= Letter_F) {
      (n << 4) + (b - Letter_A + 0xA)
    }
    else if (Letter_a <= b && b <= Letter_f) {
      (n << 4) + (b - Letter_a + 0xA)
    }
    else {
      // reject always throws, so the -1 below exists only to give the branch an Int type.
      reject("Invalid hexadecimal notation of a Unicode character", b)
      -1
    }

  def onState(s: Int): Boolean = state == s

  def stay: Self = this
  /**
   * Changes the state without consuming any more input; the current byte has already been used.
   */
  def next(nxst: Int): Self = {
    state = nxst
    this
  }
  /**
   * Changes the state and feeds the same byte again, so the new state handles the byte that
   * started it.
   */
  def pushForward(nxst: Int, b: Byte): Self = {
    state = nxst
    bite(b)
  }
  def returnWith(tk: OJsonToken): Self = {
    tkb += tk
    state = Initial
    this
  }
  /**
   * Finishes a token that ended on a terminator and then feeds that terminator again in the
   * Initial state. For example, in 12] the bracket first closes the number and then comes out as
   * an R_Bracket token.
   */
  def pushForwardAndReturn(tk: OJsonToken, b: Byte): Self = {
    tkb += tk
    state = Initial
    bite(b)
    this
  }

  /**
   * Bytes are processed strictly in order; any token still unfinished at the end of the chunk
   * keeps its state for the next call.
   */
  def eat(bs: ByteString): Self = {
    for (b <- bs) {
      bite(b)
    }
    this
  }
  /**
   * Dispatches on the state range first and then on the exact state within it. Each call either
   * stays, moves to another state, or appends a token and returns to Initial.
   */
  def bite(b: Byte): Self = state match {
    case Initial   =>
      b match {
        case ws if isWhitespace(ws) =>
          ws match {
            case LF => line = line + 1
            case _  => /* nothing to do */
          }
          stay
        // Both string buffers are cleared when a string opens, which also discards bytes left in
        // utf8b after the previous string closed.
        case DQ              => strb.clear; utf8b.clear; next(StringFirst)
        case L_Brace         => returnWith(OJsonToken.L_Brace(line))
        case R_Brace         => returnWith(OJsonToken.R_Brace(line))
        case L_Bracket       => returnWith(OJsonToken.L_Bracket(line))
        case R_Bracket       => returnWith(OJsonToken.R_Bracket(line))
        case Colon           => returnWith(OJsonToken.Colon(line))
        case Comma           => returnWith(OJsonToken.Comma(line))
        case Letter_t        => next(TrueFirst)
        case Letter_f        => next(FalseFirst)
        case Letter_n        => next(NullFirst)
        case EOF             => returnWith(OJsonToken.EOF(line))
        // A minus sign alone only records the sign; the next byte enters NumberFirst and must be a
        // digit.
        case Minus           => neg = true; next(NumberFirst)
        // neg is reset here because it may still be true from an earlier negative number; the
        // digit is then fed again so NumberFirst both initializes and reads it.
        case num if isDigit(num) => neg = false; pushForward(NumberFirst, num)
        case Plus            => reject("Illegal number format", b)
        case unsupported     => reject("Illegal occurence of a byte", b)
      }
    // String states: 2 reads plain bytes, 3 follows a backslash, and 4 to 7 read the four hex
    // digits of a backslash-u escape.
    case n if n <= StringLast  =>
      n match {
        case StringFirst =>
          b match {
            case DQ => {
              // Raw bytes are decoded only at a closing quote or a backslash, so a multi-byte
              // UTF-8 character split across two chunks is still decoded whole.
              if(utf8b.nonEmpty) {
                strb ++= utf8b.result.utf8String
              }
              returnWith(OJsonToken.Value.String_(line, strb.toString))
            }
            case BackSlash => {
              // Pending bytes must be flushed before the escape's character is appended, so that
              // the text keeps its order.
              if(utf8b.nonEmpty) {
                strb ++= utf8b.result.utf8String
                utf8b.clear
              }
              next(StringFirst + 1)
            }
            case EOF => reject("EOF", b)
            // Any other byte, including control bytes and UTF-8 continuation bytes, is taken into
            // the string as it is.
            case mbc => utf8b += mbc; stay
          }
        // Only the listed escape letters are accepted after a backslash; any other byte is
        // rejected.
        case s if s == StringFirst + 1 =>
          b match {
            case DQ       => strb += '\"'; next(StringFirst)
            case Letter_u => next(s + 1)
            case Letter_n => strb += '\n'; next(StringFirst)
            case Letter_r => strb += '\r'; next(StringFirst)
            case Letter_b => strb += '\b'; next(StringFirst)
            case Letter_f => strb += '\f'; next(StringFirst)
            case Letter_t => strb += '\t'; next(StringFirst)
            case Slash    => strb += '/' ; next(StringFirst)
            case BackSlash=> strb += '\\'; next(StringFirst)
            case _        => reject("Illegal occurence of a byte", b)
          }
        // The first hex digit starts a new value from 0, so a code point left over from an earlier
        // escape does not carry over.
        case s if s == StringLast - 3 =>
          ucp = addHexDigit(0, b)
          next(s + 1)
        case s if s == StringLast - 2 =>
          ucp = addHexDigit(ucp, b)
          next(s + 1)
        case s if s == StringLast - 1 =>
          ucp = addHexDigit(ucp, b)
          next(s + 1)
        case s if s == StringLast =>
          ucp = addHexDigit(ucp, b)
          // Each escape becomes one UTF-16 char, so a surrogate pair written as two backslash-u
          // escapes yields two chars that together form one character.
          strb += ucp.asInstanceOf[Char]
          next(StringFirst)
        case _ => unreached
      }
    case n if n <= NumberLast =>
      /*************************************************************************
        JSON number grammar:
        `/-?(0|[1-9]\d*)(\.\d+)?([eE][+-]?\d+)?/`
       ************************************************************************/
      n match {
        // Reached on the first digit for both signed and unsigned numbers, so this is the single
        // place where the number buffers are reset.
        case NumberFirst =>
          // Initialize state variables for a new number token
          {
            intpart = ""
            fracpart  = ""
            exppart   = ""
            utf8b.clear
          }
          b match {
            // A leading zero is not buffered; later states handle it through clz, and intpart
            // stays empty for it.
            case Digit_0 => { clz = 1; next(NumberFirst + 1) }
            case d if isDigit(d) => { utf8b += d; clz = 0; next(NumberFirst + 5) }
            case unsupported => reject("Illegal occurence of a byte", b)
          }
        // After '0'
        case s if s == NumberFirst + 1 =>
          // Another digit after a leading zero is rejected, as are leading zeros such as 01.
          b match {
            case Period => next(NumberFirst + 6)
            case Letter_E | Letter_e => next(NumberFirst + 2)
            case t if isTerminator(t) =>
              // A negative zero becomes a Float_ zero so that its sign is kept, while a plain zero
              // becomes an Int_ zero.
              if (neg) pushForwardAndReturn(Value.Float_.zero(line, neg), t)
              else     pushForwardAndReturn(Value.Int_.zero(line), t)
            case unsupported => reject("Illegal occurence of a byte", b)
          }
        // After the exponent part symbol ([Ee])
        case s if s == NumberFirst + 2 =>
          // A zero with an exponent (states 12 to 14) checks only the syntax and buffers no
          // digits, since the value is zero whatever the exponent is.
          b match {
            case Plus | Minus => next(NumberFirst + 3)
            case d if isDigit(d) => next(NumberFirst + 4)
            case unsupported => reject("Illegal number format", b)
          }
        // After the sign symbol of the exponent part ([+-])
        case s if s == NumberFirst + 3 =>
          b match {
            case d if isDigit(d) => next(NumberFirst + 4)
            case unsupported => reject("Illegal number format", b)
          }
        // In the exponent part
        case s if s == NumberFirst + 4 =>
          b match {
            case d if isDigit(d) => stay
            case t if isTerminator(t) => pushForwardAndReturn(Value.Float_.zero(line, neg), t)
            case unsupported => reject("Illegal occurence of a byte", b)
          }
        // In integer part
        case s if s == NumberFirst + 5 =>
          b match {
            case d if isDigit(d) => { utf8b += d; stay }
            case nonDigit =>
              // The first non-digit ends the integer part, so the digits are saved before the byte
              // is classified.
              intpart  = utf8b.result.utf8String
              utf8b.clear
              nonDigit match {
                case Period => next(NumberFirst + 6)
                case Letter_E | Letter_e => next(NumberFirst + 7)
                case t if isTerminator(t) => pushForwardAndReturn(Value.Int_(line, neg, intpart), t)
                case unsupported => reject("Illegal occurence of a byte", b)
              }
          }
        // Just after the decimal point
        case s if s == NumberFirst + 6 =>
          b match {
            // Ignore leading zeros in the fraction part
            case Digit_0 => { if(clz > 0 && utf8b.isEmpty) clz = clz + 1 else utf8b += b; stay }
            case d if isDigit(d) => { utf8b += d; stay }
            case nonDigit =>
              // When clz is still 0 or 1 and nothing is buffered, "1." or "0." had no fraction
              // digit.
              if (clz <= 1 && utf8b.isEmpty) reject("Illegal number format", b)
              else {
                fracpart = utf8b.result.utf8String
                utf8b.clear
                nonDigit match {
                  case Letter_E | Letter_e =>
                    next(NumberFirst + 7)
                  case t if isTerminator(t) =>
                    // For example, -12.5 followed by a comma gives neg true, intpart "12", clz 0
                    // and fracpart "5", with no exponent.
                    pushForwardAndReturn(Value.Float_(line, neg, intpart, clz, fracpart, false, ""), t)
                  case unsupported => reject("Illegal occurence of a byte", b)
                }
              }
          }
        // Just after the exponent part symbol ([Ee])
        case s if s == NumberFirst + 7 =>
          b match {
            // eneg is set on every path into the exponent, so a sign from an earlier number never
            // carries over.
            case Plus       => { eneg = false; next(NumberFirst + 8) }
            case Minus      => { eneg = true;  next(NumberFirst + 8) }
            case d if isDigit(d) => { eneg = false; utf8b += d; next(NumberFirst + 9) }
            case unsupported => reject("Illegal number format", b)
          }
        // Just after the sign symbol of the exponent part ([+-])
        case s if s == NumberFirst + 8 =>
          b match {
            case d if isDigit(d) => { utf8b += d; next(NumberFirst + 9) }
            case unsupported => reject("Illegal number format", b)
          }
        // In the exponent part
        case s if s == NumberFirst + 9 =>
          b match {
            case d if isDigit(d) =>  { utf8b += d; stay }
            case t if isTerminator(t) =>
              exppart = utf8b.result.utf8String
              utf8b.clear
              // Tracing -12.5e3 gives Float_(line, true, "12", 0, "5", false, "3").
              pushForwardAndReturn(Value.Float_(line, neg, intpart, clz, fracpart, eneg, exppart), t)
            case unsupported =>  reject("Illegal occurence of a byte", b)
          }
        case _ => unreached
      }
    // The literal states check one fixed letter per byte, and the final state then requires a
    // terminator, so truex or nulls is rejected.
    case n if n <= TrueLast =>
      n match {
        case TrueFirst =>
          b match {
            case Letter_r => next(TrueFirst + 1)
            case unsupported => reject("Is it 'true'?", b)
          }
        case s if s == TrueFirst + 1 =>
          b match {
            case Letter_u => next(TrueFirst + 2)
            case unsupported => reject("Is it 'true'?", b)
          }
        case s if s == TrueFirst + 2 =>
          b match {
            case Letter_e => next(TrueFirst + 3)
            case unsupported => reject("Is it 'true'?", b)
          }
        case s if s == TrueFirst + 3 =>
          b match {
            case t if isTerminator(t) => pushForwardAndReturn(Value.True(line), t)
            case unsupported => reject("Illegal occurence of a byte", b)
          }
        case _ => unreached
      }
    case n if n <= FalseLast =>
      n match {
        case FalseFirst =>
          b match {
            case Letter_a => next(FalseFirst + 1)
            case unsupported => reject("Is it 'false'?", b)
          }
        case s if s == FalseFirst + 1 =>
          b match {
            case Letter_l => next(FalseFirst + 2)
            case unsupported => reject("Is it 'false'?", b)
          }
        case s if s == FalseFirst + 2 =>
          b match {
            case Letter_s => next(FalseFirst + 3)
            case unsupported => reject("Is it 'false'?", b)
          }
        case s if s == FalseFirst + 3 =>
          b match {
            case Letter_e => next(FalseFirst + 4)
            case unsupported => reject("Is it 'false'?", b)
          }
        case s if s == FalseFirst + 4 =>
          b match {
            case t if isTerminator(t) => pushForwardAndReturn(Value.False(line), t)
            case unsupported => reject("Illegal occurence of a byte", b)
          }
        case _ => unreached
      }
    case n if n <= NullLast =>
      n match {
        case NullFirst =>
          b match {
            case Letter_u => next(NullFirst + 1)
            case unsupported => reject("Is it 'null'?", b)
          }
        case s if s == NullFirst + 1 =>
          b match {
            case Letter_l => next(NullFirst + 2)
            case unsupported => reject("Is it 'null'?", b)
          }
        case s if s == NullFirst + 2 =>
          b match {
            case Letter_l => next(NullFirst + 3)
            case unsupported => reject("Is it 'null'?", b)
          }
        case s if s == NullFirst + 3 =>
          b match {
            case t if isTerminator(t) => pushForwardAndReturn(Value.Null_(line), t)
            case unsupported => reject("Illegal occurence of a byte", b)
          }
        case _ => unreached
      }
    case _ => unreached
  }

  /**
   * Always throws. The end marker has its own message because it means the input stopped inside a
   * token. Printable bytes are shown as a character and others in hex, with negative bytes moved
   * into 0 to 255, so -61 is shown as 0xC3.
   */
  def reject(message: String, b: Int): Self = {
    if (b == EOF) {
      throw new IllegalArgumentException(
        "End of data is detected: " +
        s" (line: $line, state: $state)"
      )
    }
    else {
      throw new IllegalArgumentException(
        s"${message}: " +
        (if (b >= Space) s"'${b.asInstanceOf[Char]}'" else "0x%02X".format(if (b < 0) b + 256 else b)) +
        s" (line: $line, state: $state)"
      )
    }
  }
  /**
   * The guard ranges in bite cover every state that next can set, so reaching this means the state
   * numbers and the guards no longer match.
   */
  def unreached: Self =
    throw new Exception(s"Where am I? (line: $line, state: $state)")

  /**
   * The buffer is copied and then cleared, so tokens reach downstream once even though the flow
   * feeds the same instance every time.
   */
  def emit(): scala.collection.immutable.Iterable[OJsonToken] = {
    val tkit = tkb.toIndexedSeq
    tkb.clear
    tkit
  }
  /**
   * True when at least one completed token is waiting for emit.
   */
  def readyToEmit: Boolean = tkb.nonEmpty
}
