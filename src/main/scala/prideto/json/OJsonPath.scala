package prideto.json

object OJsonPath {
  /**Numeric pattern*/
  val numPat = "^\\d+$".r

  /**Reserved characters for the JSON parser*/
  val reservedCharPat = "\\s|\"|'|\\|\\(|\\)|\\[|\\]|\\{|\\}|[/@]".r
  
  /** Convert a path with to string representation.
   *  @param path a JSON path,ie, a sequence of nested keys to access a sub-element
   *  @return string representation of the path
   */
  def pathToString(path:Seq[String]) = "/" + (path.map { pt =>
      // The digit test comes first, so an all-digit object key is also shown as an index. For
      // example, Seq("a", "0", "b c") gives "/a/ [0] / \"b c\" ".
      if (numPat.findFirstIn(pt) != None) " ["+pt+"] "   // index access in arrays
      else if (reservedCharPat.findFirstIn(pt) != None) " \""+pt+"\" " // keys with reserved characters are quoted
      else pt
  } mkString("/"))
}
