package prideto.json

import java.nio.file.Paths

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.Try

import akka.actor.ActorSystem

/** The library's example: parses the JSON file named by the first argument and walks each
 *  top-level value along the other arguments (an all-digit one is an index), printing what it
 *  finds, or the error that extracting a missing value gives.
 */
object Example {
  def main(args: Array[String]): Unit = {
    implicit val system = ActorSystem("example")
    try {
      val done = OJsonParser.parseJsonForeach(Paths.get(args(0))) { json =>
        val found = args.tail.foldLeft(json) { (value, step) =>
          if (OJsonPath.numPat.findFirstIn(step).isDefined) value.subJson(step.toInt) else value.subJson(step)
        }
        println(found match {
          case OJsonValueWithPath(_: OJsonValue.Lost, _) => Try(found.extract[String]).failed.get.getMessage
          case _ => found.toPretty(2, 0)
        })
      }
      Await.result(done, Duration.Inf)
    } finally system.terminate()
  }
}
