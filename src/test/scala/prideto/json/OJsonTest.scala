package prideto.json

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.{ UTF_8, UTF_16 }
import java.nio.file.Files

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._
import scala.util.Try

import akka.actor.ActorSystem
import akka.stream.scaladsl.{ Sink, Source }
import akka.util.ByteString
import org.junit.Assert._
import org.junit.{ AfterClass, Test }

import OJsonToken._
import ImplicitConversions._

object OJsonTest {
  implicit val system: ActorSystem = ActorSystem("test")

  @AfterClass def shutdown(): Unit = system.terminate()

  def await[T](f: Future[T]): T = Await.result(f, 10.seconds)

  def parse(text: String): OJsonValue = await(OJsonParser.parseJson(text))

  /** The message of the exception that `f` fails with. */
  def failure(f: => Any): String = Try(f).failed.get.getMessage
}

class OJsonTest {
  import OJsonTest._

  // ---------------------------------------------------------------------------
  // One test a job
  // ---------------------------------------------------------------------------

  @Test def tokenizesChunkedBytes(): Unit = {
    val bytes = ByteString("[\"é\",\n1]")
    val chunks = List(bytes.take(3), bytes.drop(3))  // splits the two bytes of é
    val tokens = Source(chunks).via(OJsonLexerFlow(UTF_8))
    for (run <- 1 to 2)  // each run of the same flow starts afresh
      assertEquals(List(L_Bracket(1), Value.String_(1, "é"), Comma(1), Value.Int_(2, false, "1"), R_Bracket(2), EOF(2)),
        await(tokens.runWith(Sink.seq)))
  }

  @Test def parsesOneDocumentFromEachSource(): Unit = {
    val text = """{"a": [null, true, false, "s", 12345678901234567890123, -1.50e-3]}"""
    val file = Files.write(Files.createTempFile("doc", ".json"), text.getBytes(UTF_8))
    val parsed = List(OJsonParser.parseJson(text), OJsonParser.parseJson(ByteString(text)),
      OJsonParser.parseJson(new ByteArrayInputStream(text.getBytes(UTF_8))), OJsonParser.parseJson(file),
      OJsonParser.parseJson(Source.single(ByteString(text))))
    for (p <- parsed)
      assertEquals("""{ "a": [null, true, false, "s", 12345678901234567890123, -0.00150] }""", await(p).toString)
  }

  @Test def streamsEveryTopLevelValue(): Unit = {
    val text = "1\n{\"a\": 2}\n[3]\n"
    val file = Files.write(Files.createTempFile("lines", ".json"), text.getBytes(UTF_8))
    val seen = ArrayBuffer.empty[String]
    def collect(json: OJsonValue): Unit = seen.synchronized(seen += json.toString)
    await(OJsonParser.parseJsonForeach(text)(collect))
    await(OJsonParser.parseJsonForeach(ByteString(text))(collect))
    await(OJsonParser.parseJsonForeach(Source(List(ByteString("1\n{\"a"), ByteString("\": 2}\n[3]\n"))))(collect))
    val matFuture = Source.single(ByteString(text)).mapMaterializedValue(_ => Future.successful(7))
    assertEquals(7, await(OJsonParser.parseJsonForeachMatFuture(matFuture)(collect)))
    assertEquals(text.length, await(OJsonParser.parseJsonForeach(file)(collect)).count)
    assertEquals(text.length, await(OJsonParser.parseJsonForeach(new ByteArrayInputStream(text.getBytes(UTF_8)))(collect)).count)
    assertEquals(List.fill(6)(List("1", "{ \"a\": 2 }", "[3]")).flatten, seen.toList)
    assertEquals("Parse error at '<EOF>' (line: 2) (PDA state: 1)", failure(await(OJsonParser.parseJsonForeach("1\n[2,")(_ => ()))))
    val flow = OJsonParserFlow()
    assertTrue(Try(await(Source.single(ByteString("[1, 2")).via(flow).runWith(Sink.seq))).isFailure)
    assertEquals(Seq(OJsonArray(List(3))), await(Source.single(ByteString("[3]")).via(flow).runWith(Sink.seq)))
  }

  @Test def buildsValuesFromScala(): Unit = {
    val built = OJsonValue(Map("a" -> List(null, true, "s", 1, 2L, java.math.BigInteger.TEN, 3.toByte, 'A', 0.5f, 2.5,
      new java.math.BigDecimal("1.10"), OJsonArray(List(OJsonObject(Seq(7 -> "seven")))))))
    assertEquals("""{ "a": [null, true, "s", 1, 2, 10, 3, 65, 0.5, 2.5, 1.10, [{ "7": "seven" }]] }""", built.toString)
    assertTrue(Try(OJsonValue(List(new Object))).failed.get.isInstanceOf[ClassCastException])
  }

  @Test def navigatesAndMatches(): Unit = {
    val root = parse("""{"a": [0, {"b c": 1}]}""")
    val found = root.subJson("a").subJson(1).subJson("b c")
    assertEquals(OJsonValueWithPath(OJsonValue.Int_(1), Seq("a", "[1]", "b c")), found)
    assertEquals(Seq("a", "[5]"), root.subJson("a").subJson(5).subJson("x").subJson(0).path)
    val OJsonObject.Match(obj) = root
    val OJsonArray.~=(array) = root.subJson("a")  // wrapped
    assertEquals(array, obj("a"))
    assertEquals(OJsonValue.Int_(0), array(0))
    assertEquals(None, OJsonArray.Match.unapply(obj))
  }

  @Test def extractsTypedValues(): Unit = {
    val root = parse("""{"s": "x", "i": 3123412348234, "f": 2.5, "b": true, "n": null, "arr": [1, 2]}""")
    val s: String = root.subJson("s")
    val l: Long = root.subJson("i")
    val big: java.math.BigInteger = root.subJson("i")
    val d: Double = root.subJson("f")
    val dec: java.math.BigDecimal = root.subJson("f")
    val b: Boolean = root.subJson("b")
    val none: Option[Int] = root.subJson("n")
    val lost: Option[String] = root.subJson("missing")
    val arr: Traversable[Int] = root.subJson("arr")
    val arrOption: Option[Traversable[Long]] = root.subJson("arr")
    assertEquals(("x", 3123412348234L, java.math.BigInteger.valueOf(3123412348234L), 2.5, new java.math.BigDecimal("2.5"),
      true, None, None, Seq(1, 2), Some(Seq(1L, 2L))), (s, l, big, d, dec, b, none, lost, arr, arrOption))
    assertEquals(Some(2.5), root.subJson("f").extractOption(OJsonValue.~[Double]))
    assertEquals(Seq(1.0, 2.0), root.subJson("arr").extract[OJsonArray].mapExtract(OJsonValue.classTagOf[Double]))
  }

  @Test def printsCompactAndPretty(): Unit = {
    val root = parse("""{"a": [1, {"b": null}], "c": "d"}""")
    assertEquals("""{ "a": [1, { "b": null }], "c": "d" }""", root.toString)
    assertEquals("{\n  \"a\": [\n    1,\n    {\n      \"b\": null\n    }\n  ],\n  \"c\": \"d\"\n}", root.toPretty(2, 0))
  }

  // ---------------------------------------------------------------------------
  // The rules the jobs rest on
  // ---------------------------------------------------------------------------

  @Test def numberForms(): Unit = {
    assertEquals(OJsonValue.Float_(java.math.BigDecimal.ZERO), parse("-0"))
    assertEquals(List("0.005", "-1.5E+3", "0.02", "1E+2", "0E+4"),
      List("0.005", "-1.5e3", "2E-2", "1e+2", "0.0e5").map(parse(_).toString))
    assertEquals(-1500, parse("-1.5e3").extract[Int])
    assertTrue(failure(parse("01")).startsWith("Illegal occurence of a byte: '1'"))
  }

  @Test def stringEscapes(): Unit = {
    assertEquals("é\t\"\\/\n\uD83D\uDE00ü", parse("\"\\u00e9\\t\\\"\\\\\\/\\n\\ud83d\\uDE00ü\"").extract[String])
    assertEquals("Invalid hexadecimal notation of a Unicode character: 'g' (line: 1, state: 4)", failure(parse("\"\\ug\"")))
  }

  @Test def lexerErrors(): Unit = {
    assertTrue(Try(OJsonLexerFlow(UTF_16)).failed.get.isInstanceOf[IllegalArgumentException])
    assertEquals("Illegal occurence of a byte: 0x01 (line: 2, state: 1)", failure(parse("[\n\u0001]")))
    assertEquals("Illegal occurence of a byte: 0xC3 (line: 1, state: 1)", failure(parse("é")))
    assertEquals("End of data is detected:  (line: 1, state: 2)", failure(parse("\"abc")))
  }

  @Test def parseErrors(): Unit = {
    assertEquals("Parse error at Int(2) (line: 1) (PDA state: 7)", failure(parse("[1 2]")))
    assertEquals("Parse error at ']' (line: 1) (PDA state: 1)", failure(parse("[1,]")))
    assertEquals("Parse error at '<EOF>' (line: 1) (PDA state: 5)", failure(parse("{\"a\": 1")))
  }

  @Test def numericExtractionFailsOnlyOnOverflow(): Unit = {
    val big = parse("3123412348234")
    assertTrue(Try(big.extract[Int]).failed.get.isInstanceOf[ArithmeticException])
    assertEquals((3123412348234L, 3.123412348234e12), (big.extract[Long], big.extract[Double]))
    assertEquals(2, parse("2.9").extract[Int])
    assertTrue(Try(parse("1e400").extract[Double]).isFailure)
    assertTrue(Try(parse("\"1\"").extract[Int]).failed.get.isInstanceOf[ClassCastException])
  }

  @Test def lostStaysAtFirstFailedStep(): Unit = {
    val root = parse("""{"a": {"b": [null]}}""")
    val lost = root.subJson("a").subJson("x y").subJson("z").subJson(0)
    assertEquals("No JSON value at /a/ \"x y\" ", failure(lost.extract[Int]))
    assertEquals("No JSON value at /q", failure(root.extract[OJsonObject].subJson("q").extract[Int]))
    assertEquals((None, None), (lost.extractOption[Int], lost.extractArrayOption[Int]))
    assertEquals(None, root.subJson("a").subJson("b").subJson(0).extractOption[String])
    assertTrue(Try(root.subJson("a").extractArray[Int]).failed.get.isInstanceOf[ClassCastException])
  }

  @Test def pathToStringMarksIndexesAndQuotesKeys(): Unit =
    assertEquals("/a/ [0] / \"b c\" ", OJsonPath.pathToString(Seq("a", "0", "b c")))
}
