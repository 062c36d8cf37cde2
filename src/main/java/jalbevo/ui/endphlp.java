/*
 * Groups endpoints by URL for one location and node id, and offers static helpers for the local
 * host address and for converting IPv4 addresses between dotted-quad text and a packed int.
 */
package jalbevo.ui;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.TreeMap;

public class endphlp
{
  public String location;
  public int node_id;
  private TreeMap endPoints = new TreeMap();
  /**
   * Resolved once when the class loads; it stays null if the lookup fails.
   */
  private static InetAddress localHost = initLocalHost();

  private static TreeMap users = new TreeMap();

  public endphlp()
  {
  }

  public endphlp(String location, int node_id)
  {
    this.location = location;
    this.node_id = node_id;
  }

  public EndPoint addEndp(String url, int id)
  {
    EndPoint endp = new EndPoint(id, url);
    // Adding an existing URL replaces its earlier endpoint.
    endPoints.put(url, endp);
    return endp;
  }

  public String getLocation() { return location; }
  public int getNodeId() { return node_id; }

  public EndPoint getEndPoint(String url) { 
    return (EndPoint)endPoints.get(url);
  }

  public Iterator getEndPoints()
  {
    return endPoints.values().iterator();
  }

  public Iterator getUrls() {
    return endPoints.keySet().iterator();
  }

  public int getId(String url)
  {
    // Returns 0 when the URL has no endpoint.
    int id = 0;
    EndPoint endp = (EndPoint)endPoints.get(url);
    if (endp != null) {
      id = endp.getServiceId();
    }
    return id;
  }

  private static InetAddress initLocalHost()
  {
    try {
      return InetAddress.getLocalHost();
    } catch (UnknownHostException exc) {
      exc.printStackTrace();
      return null;
    }
  }

  public static InetAddress getLocalHost()
  {
    return localHost;
  }

  public static String addr2quad(int addr)
  {
    int part1 = (addr & 0xFF000000) >>> 24;
    int part2 = (addr & 0x00FF0000) >> 16;
    int part3 = (addr & 0x0000FF00) >> 8;
    int part4 = (addr & 0x000000FF);

    return new StringBuffer(15).append(part1)
                               .append(".")
                               .append(part2)
                               .append(".")
                               .append(part3)
                               .append(".")
                               .append(part4)
                               .toString();
  }

  /**
   * Returns -1 when the name cannot be resolved; InetAddress.getByName also resolves host names,
   * not just literal quads.
   */
  public static int quad2addr(String quad)
  {
    int addr = -1;
    try {
      byte bytes[] = InetAddress.getByName(quad).getAddress();
      int b1 = bytes[3] & 0xFF;
      int b2 = (bytes[2] << 8) & 0xFF00;
      int b3 = (bytes[1] << 16) & 0x00FF0000;
      int b4 = (bytes[0] << 24) & 0xFF000000;
      addr = b4 | b3 | b2 | b1;

    } catch (UnknownHostException e) {}

    return addr;
  }
} /* endphlp */
