package jalbevo.ui;

/**
 * One service endpoint of a location: the service id of a URL.
 */
public class EndPoint
{
  /**
   * Only the service id is kept; the URL passed to the constructor is not stored.
   */
  private int serviceId;

  public EndPoint(int serviceId, String url)
  {
    this.serviceId = serviceId;
  }

  public int getServiceId() { return serviceId; }
}
