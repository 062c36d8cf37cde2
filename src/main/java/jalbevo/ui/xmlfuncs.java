/*
 * String helpers for displaying SOAP and XML payloads: escaping of &, < and >, an indenting
 * pretty-printer that splits the payload at each '>', a lookup of the first element after the Body
 * element, and literal substring replacement. The pretty-printer keeps its indent depth in the
 * static tab field, which outputXML resets at the start of each call.
 */
package jalbevo.ui;

public class xmlfuncs 
{
  static public String HTMLescape(String str) { 
    String s;
    // '&' is replaced first so the ampersands added by the later replacements are not escaped
    // again: "<" becomes "&lt;", not "&amp;lt;".
    s = replaceAll(str,"&", "&amp;");
    s = replaceAll(s,"<", "&lt;");
    s = replaceAll(s,">", "&gt;");
    return s;
  }
  static public String HTMLUnescape(String str) { 
    String s;
    s = replaceAll(str,"&amp;", "&");
    s = replaceAll(s,"&lt;", "<");
    s = replaceAll(s,"&gt;", ">");
    return s;
  }

  static public int tab; // Used by returnXMLPretty
  static public String outputXML(String payload, boolean pseudo){
    payload = payload.trim();
    String chunk;
    int innerStart=0, innerEnd=0;
    StringBuffer pretty = new StringBuffer("");
    tab = 0;
    // Splits on '>' and lets returnXMLPretty add back an escaped "&gt;" after each piece.
    while ((innerEnd = payload.indexOf('>', innerStart))!=-1) {
      // Each chunk omits its '>', which returnXMLPretty puts back as "&gt;".
      chunk = payload.substring(innerStart, innerEnd).trim();
      pretty.append(returnXMLPretty(chunk, pseudo));
      innerStart=innerEnd+1;
    }
    pretty.append(returnXMLPretty(payload.substring(innerStart).trim(), pseudo));
    return pretty.toString();
  }

  private static String returnXMLPretty(String payload, boolean pseudo){
    // Formats XML for html viewing
    String arrow, returnChar;
    // Empty chunks, such as the piece after a final '>', produce nothing.
    if(payload.length() == 0) return("");
    String chr1 = payload.substring(0, 1);
    String chr2 = payload.substring(1, 2);
    if(pseudo)
       returnChar = "\n";
    else
       returnChar ="<br>";

    arrow = "&gt;";
    // For "<a><b>x</b></a>": "<a" starts a line at depth 0 and raises it to 1, "<b" is indented
    // once and raises it to 2, "x</b" takes the text branch and drops it to 1, and "</a" drops it
    // to 0 before printing.
    if(chr1.equals("<")){
        if(chr2.equals("?")) {
            return HTMLescape(payload) + arrow;
        }else if(chr2.equals("/")) {
          tab--; 
          return returnChar + getTabs(pseudo) + 
                 HTMLescape(payload) + arrow;
        } else if(payload.endsWith("/")) {
          return returnChar + getTabs(pseudo) + 
                 HTMLescape(payload) + arrow;
        } else {
          String out = returnChar + getTabs(pseudo) + 
                 HTMLescape(payload) + arrow;
          tab++;
          return out;
        }
    }

  // Part of the value
  tab--;
  return HTMLescape(payload)+arrow;
  }

  private static String getTabs(boolean pseudo){
    StringBuffer tempStr = new StringBuffer();
    // Pseudo mode uses plain spaces and newlines; HTML mode uses non-breaking spaces and <br>.
    String spc = pseudo ? "    " : "&nbsp;&nbsp;&nbsp;&nbsp;";
    int cnt;
    for(cnt=0; cnt<tab; cnt++) {
      tempStr.append(spc);
    }
    return tempStr.toString(); 
  }

  // Returns the local name of the first element following the element
  // whose tag contains "Body".
  public static String GetFunc(String payload) {
    int outer = 0, inner = 0;
    String chunk, name = "";
    boolean bodyFound = false;
  
    while ((inner = payload.indexOf('>', outer))!=-1) {
  
      if (!bodyFound) {
        chunk = payload.substring(outer, inner);
        if ( chunk.indexOf("Body")!=-1 )
          bodyFound = true;
      }
      else {
        chunk = payload.substring(outer, inner).trim();
        // For "<s:Envelope><s:Body><m:GetPrice id='1'>" this chunk is "<m:GetPrice id='1'", which
        // is cut at the space and after the colon to give "GetPrice"; with no Body element the
        // result stays empty.
        name = chunk.substring(1); // Skip '<'
  
        // Just show the function name without arguments
        if ((inner=name.indexOf(" "))!=-1)
          name=name.substring(0, inner);
          // Anything following the namespace delimiter
        if ((inner=name.indexOf(":"))!=-1)
          name=name.substring( inner+1);
  
        break;
      }
      outer = inner+1;
    }
    return name;
  }

  public static String replaceAll(String s,String match,String replace)
  {
    int index = 0;
    StringBuffer out = new StringBuffer();
    int len = s.length();
    int next;
    while ( index < len &&
      ((next=s.indexOf(match, index))!=-1) ) {
      out.append(s.substring(index, next));
      out.append(replace);
      // The search resumes just past the match; replaceAll("a&b&", "&", "&amp;") gives
      // "a&amp;b&amp;".
      index = Math.min(len,next+match.length());
    }
    out.append(s.substring(index));
    return out.toString();
  }

  /**
   * Finds the first tag, searching from index 1, whose text right after '<' equals match, and
   * replaces the text between that tag's '>' and the next '<'. With buf "<r><n>old</n></r>" and
   * match "n", close is 3, end is 5, and the result is "<r><n>new</n></r>".
   */
  public static String replaceParam(String buf, String match,String replace)
  {
    int open, close, end;
    open = 1;
    while (open < (buf.length()) ) {
      close = buf.indexOf("<",open);
      int closelen = close+1;
      int senlen = closelen+match.length();
      // The length check keeps substring inside the buffer near its end.
      if (senlen <= buf.length() && buf.substring(closelen,senlen).equals(match)) {
        end = buf.indexOf(">", close+1);
        StringBuffer rtn = new StringBuffer(buf.substring(0,end+1));
        rtn.append(replace);
        rtn.append(buf.substring(buf.indexOf("<", end+1)));
        return rtn.toString(); // Return mangled string
      }
      // Once no '<' remains, the buffer is returned unchanged.
      if (close == -1)
        return buf;
      open = close + 1; // Start again after the close
    }
    return "replaceParam failed";
  }

}
