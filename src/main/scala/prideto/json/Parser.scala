/*
 * Turns files, input streams, byte strings and strings into Akka streams of parsed JSON values.
 * OJsonLexerFlow splits the bytes into tokens, and a pushdown automaton, built anew for each
 * materialization, folds those tokens into values. The automaton keeps a current State, a stack of
 * frames to resume once a nested value finishes, and two buffers shared by every open object and
 * array. Each top-level value is passed downstream on the token that completes it, and emit then
 * resets the automaton for the next value. A token the automaton cannot accept throws, which fails
 * the stream.
 */
package prideto.json

import scala.concurrent.Future
import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ArrayStack

import java.nio.file.Path
import java.io.InputStream
import java.nio.charset.{ Charset, StandardCharsets }

import akka.stream._
import akka.stream.scaladsl._
import akka.util.ByteString

import OJsonParserAutomaton.State

/**
 * The from* methods build sources of values, runSingle keeps only the first value, and the foreach
 * variants hand every value to a callback. Every parseJson and parseJsonForeach overload decodes
 * with UTF-8.
 */
object OJsonParser {

  import StandardCharsets.UTF_8

  def fromFile(file: Path, charset: Charset = UTF_8): Source[OJsonValue, Future[IOResult]] =
    FileIO.fromPath(file).via(OJsonParserFlow.apply(charset))

  def fromInputStream(ins: InputStream, charset: Charset = UTF_8): Source[OJsonValue, Future[IOResult]] =
    StreamConverters.fromInputStream(() => ins).via(OJsonParserFlow.apply(charset))

  def fromBytes(bs: ByteString, charset: Charset = UTF_8): Source[OJsonValue, akka.NotUsed] =
    Source.single(bs).via(OJsonParserFlow.apply(charset))

  def fromString(str: String): Source[OJsonValue, akka.NotUsed] =
    Source.single(ByteString(str)).via(OJsonParserFlow.apply(UTF_8))

  def runSingle(src: Source[OJsonValue, Any])(implicit materializer: Materializer): Future[OJsonValue] =
    // Only the first value is taken. If the input yields no value, Sink.head fails the future with
    // NoSuchElementException.
    src.take(1).runWith(Sink.head[OJsonValue])

  def parseJson(src: Source[ByteString, Any])(implicit materializer: Materializer): Future[OJsonValue] =
    runSingle(src.via(OJsonParserFlow.apply(UTF_8)))

  def parseJson(file: Path)(implicit materializer: Materializer): Future[OJsonValue] =
    runSingle(fromFile(file, UTF_8))

  def parseJson(ins: InputStream)(implicit materializer: Materializer): Future[OJsonValue] =
    runSingle(fromInputStream(ins, UTF_8))

  def parseJson(bs: ByteString)(implicit materializer: Materializer): Future[OJsonValue] =
    runSingle(fromBytes(bs, UTF_8))

  def parseJson(str: String)(implicit materializer: Materializer): Future[OJsonValue] =
    runSingle(fromString(str))

  def runForeachMatFuture[Mat](src: Source[OJsonValue, Future[Mat]])(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[Mat] = {
    implicit val ec = materializer.executionContext
    // The result waits for the foreach to finish and then yields the source's own materialized
    // future, such as a file read's IOResult. A failure of the stream or of proc fails the result
    // instead.
    src.toMat(Sink.foreach(proc))((mat, done) => done flatMap (_ => mat)).run
  }

  def runForeach(src: Source[OJsonValue, Any])(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[Unit] =
    (src.runForeach(proc) map (_ => ()))(materializer.executionContext)

  def parseJsonForeachMatFuture[Mat](src: Source[ByteString, Future[Mat]])(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[Mat] =
    runForeachMatFuture(src.via(OJsonParserFlow.apply(UTF_8)))(proc)

  def parseJsonForeach(src: Source[ByteString, Any])(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[Unit] =
    runForeach(src.via(OJsonParserFlow.apply(UTF_8)))(proc)

  def parseJsonForeach(file: Path)(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[IOResult] =
    runForeachMatFuture(fromFile(file, UTF_8))(proc)

  def parseJsonForeach(ins: InputStream)(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[IOResult] =
    runForeachMatFuture(fromInputStream(ins, UTF_8))(proc)

  def parseJsonForeach(bs: ByteString)(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[Unit] =
    runForeach(fromBytes(bs, UTF_8))(proc)

  def parseJsonForeach(str: String)(proc: OJsonValue => Unit)(implicit
      materializer: Materializer
  ): Future[Unit] =
    runForeach(fromString(str))(proc)

}

object OJsonParserFlow {

  def apply(charset: Charset = StandardCharsets.UTF_8): Flow[ByteString, OJsonValue, akka.NotUsed] =
    OJsonLexerFlow
      .apply(charset)
      .via(createTokenToValueFlow())

  def createTokenToValueFlow(): Flow[OJsonToken, OJsonValue, akka.NotUsed] =
    // Each materialization gets its own automaton, so runs of the same flow share no state.
    Flow[OJsonToken]
      .statefulMapConcat { () =>
        val parser = OJsonParserAutomaton.apply
        // A value goes downstream only on the token that completes a top-level value. Every other
        // token yields Nil, and an exception from eat fails the stream.
        token => if (parser.eat(token).readyToEmit) List(parser.emit) else Nil
      }

}

object OJsonParserAutomaton {

  def apply(): OJsonParserAutomaton =
    new OJsonParserAutomaton

  /**
   * One automaton frame: position is the PDA state, retVal is the value last returned by a nested
   * parse, objectBottom and arrayBottom are the buffer lengths where the current container's
   * entries begin, and key is the object key awaiting its value.
   */
  case class State(
      position: Int,
      retVal: OJsonValue,
      objectBottom: Int,
      arrayBottom: Int,
      key: String
  ) {

    def isAccept: Boolean = position == State.AcceptCode

    def next(nxst: Int): State =
      State(nxst, retVal, objectBottom, arrayBottom, key)

    /**
     * Records the current buffer lengths as new bottoms, so a nested value's entries can later be
     * cut off without touching those of the enclosing container.
     */
    def enter(retst: Int, objblen: Int, arrblen: Int): State =
      State(retst, retVal, objblen, arrblen, key)

    def nextWithValue(nxst: Int, newKey: String = key): State =
      State(nxst, retVal, objectBottom, arrayBottom, newKey)

    /**
     * Keeps the saved position, so the resumed frame continues where it was pushed.
     */
    def returnWith(rtv: OJsonValue): State =
      State(position, rtv, objectBottom, arrayBottom, key)
  }

  object State {
    final val AcceptCode = Int.MinValue

    final val Initial: State       = State(1, null, 0, 0, "")
    final val Accept: State        = State(AcceptCode, null, 0, 0, "")
  }

}

class OJsonParserAutomaton() {

  private[this] var state: OJsonParserAutomaton.State =
    OJsonParserAutomaton.State.Initial
  /**
   * Resume frames for the values currently open. The bottom entry is Accept until a finished
   * top-level value pops it.
   */
  private[this] val stack: ArrayStack[State] = ArrayStack.empty[State]
  /**
   * Members of all open objects share this buffer, and each object owns the slice from its
   * objectBottom up; arrb does the same for array elements.
   */
  private[this] val objb: ArrayBuffer[(String, OJsonValue)] =
    ArrayBuffer.empty[(String, OJsonValue)]
  private[this] val arrb: ArrayBuffer[OJsonValue] = ArrayBuffer.empty[OJsonValue]

  stack.push(OJsonParserAutomaton.State.Accept)

  /** Mutate the state and return this automaton */
  type Self = this.type

  /* Manipulate the internal state */
  private[this] def changeState(nst: State): Self = {
    state = nst
    this
  }

  private[this] def stay: Self = this

  private[this] def next(nxst: Int): Self =
    changeState(state.next(nxst))

  private[this] def nextWithValue(nxst: Int, newKey: String): Self =
    changeState(state.nextWithValue(nxst, newKey))

  /**
   * After '{', the key string is fed again in state 3, so that state stores it as the key.
   */
  private[this] def pushForward(nxst: Int, tk: OJsonToken): Self = {
    changeState(state.next(nxst))
    eat(tk)
  }

  /**
   * Saves the current frame with retst as its resume position, then starts a nested value at nxst.
   */
  private[this] def enter(nxst: Int, retst: Int): Self = {
    stack.push(state.next(retst))
    changeState(state.enter(nxst, objb.length, arrb.length))
  }

  /**
   * Like enter, but feeds tk again, so the first token after '[' starts the first element.
   */
  private[this] def pushForwardAndEnter(nxst: Int, retst: Int, tk: OJsonToken): Self = {
    stack.push(state.next(retst))
    changeState(state.enter(nxst, objb.length, arrb.length))
    eat(tk)
  }

  /**
   * The buffers are cut back to where this value began, dropping entries already copied into
   * retVal, and the saved frame resumes holding retVal.
   */
  private[this] def returnWith(retVal: OJsonValue): Self = {

    // compact the buffers
    objb.reduceToSize(state.objectBottom)
    arrb.reduceToSize(state.arrayBottom)

    changeState(stack.pop().returnWith(retVal))
  }

  // PDA states: 1 expects a value, 2 just after '{', 3 expects a key, 4 expects ':',
  // 5 after an object member, 6 just after '[', 7 after an array element
  def eat(token: OJsonToken): Self =
    // Tracing [1,{"a":2}]: '[' gives 6; 1 is parsed in a frame resuming at 7; ',' appends 1 and
    // enters with arrayBottom 1; '{', "a" and ':' enter again; 2 returns into 5; '}' builds the
    // object and truncates objb to 0; ']' builds [1, object] from arrb and returns into Accept.
    if (state.position == 1) { token match {
        case _: OJsonToken.L_Brace   => next(2)
        case _: OJsonToken.L_Bracket => next(6)
        case tk: OJsonToken.Value    => returnWith(OJsonValue.Strict(tk))
        // An EOF at the top level, with no value pending, is ignored, so empty input emits
        // nothing. Inside an array or object it is rejected below.
        case _: OJsonToken.EOF if stack.top.isAccept => stay

        case _ => reject(token)
      }
    } else if (state.isAccept) throw new RuntimeException("I must emit the obtained value before eating a next token. I ate my fill")
    else if (state.position == 2) {
      token match {
        case tk: OJsonToken.Value.String_ => pushForward(3, tk)
        // An object with no members; a ',' followed by '}' reaches state 3 and is rejected.
        case _: OJsonToken.R_Brace        => returnWith(OJsonObject.empty)
        case _                            => reject(token)
      }
    } else if (state.position == 3) {
      token match {
        case tk: OJsonToken.Value.String_ => nextWithValue(4, tk.value)
        case _                            => reject(token)
      }
    } else if (state.position == 4) {
      token match {
        // The value after ':' is parsed nested and resumes in state 5, where the saved frame still
        // holds the key.
        case _: OJsonToken.Colon => enter(1, 5)
        case _                   => reject(token)
      }
    } else if (state.position == 5) {
      token match {
        case _: OJsonToken.R_Brace =>
          objb += ((state.key, state.retVal))
          // The slice starts at objectBottom, so members of enclosing objects are left out; with a
          // duplicate key, toMap keeps the last one.
          returnWith(new OJsonObject(objb.drop(state.objectBottom).toMap))
        case _: OJsonToken.Comma =>
          objb += ((state.key, state.retVal))
          next(3)
        case _ => reject(token)
      }
    } else if(state.position == 6) {
      token match {
        case _: OJsonToken.R_Bracket => returnWith(OJsonArray.empty)
        // Any other token is fed again in state 1 as the start of the first element.
        case t: OJsonToken => pushForwardAndEnter(1, 7, t)
        case _ => reject(token)
      }
    } else if(state.position == 7) {
      token match {
        case _: OJsonToken.R_Bracket =>
          arrb += state.retVal
          // The drop keeps only this array's own elements, in order.
          returnWith(new OJsonArray(arrb.drop(state.arrayBottom).toIndexedSeq))
        case _: OJsonToken.Comma =>
          arrb += state.retVal
          // A ']' right after ',' arrives in state 1 and is rejected.
          enter(1, 7)
        case _ => reject(token)
      }
    } else if(state.position < 6) reject(token) else unreached

  def reject(token: OJsonToken): Self =
    throw new IllegalArgumentException(s"Parse error at ${token} (PDA state: ${state.position})")

  def unreached: Self =
    throw new Exception(s"Where am I? (PDA state: ${state.position})")

  /**
   * emit calls this once the stack is empty, so afterwards the stack holds just Accept.
   */
  def init: Unit = {
    state = OJsonParserAutomaton.State.Initial

    stack.push(OJsonParserAutomaton.State.Accept)
  }

  /**
   * Eating a token before this is called throws, because the Accept state refuses input.
   */
  def emit(): OJsonValue = {
    val ret = state.retVal
    init
    ret
  }

  /**
   * True only once a top-level value has popped the Accept frame and left the stack empty.
   */
  def readyToEmit: Boolean =
    stack.isEmpty && state.isAccept

}
