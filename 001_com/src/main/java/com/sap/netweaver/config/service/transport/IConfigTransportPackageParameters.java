package com.sap.netweaver.config.service.transport;

/**
 * List of known parameters for the CTP objects.
 * 
 * <p>Here are listed the parameters that can be stored/retrieved to/from the
 * maps associated with CTP objects and that will be used through the
 * different methods of the CTP API.</p>
 * 
 */
public interface IConfigTransportPackageParameters 
{
  /**
   * Descriptive information addressing the CTP content.
   * (String property)
   */
  public static final String CTP_DESCRIPTION = "description";

  /**
   * Enables or disables the <i>expert</i> mode of the underlying
   * CTP implementation. (Boolean property)
   */
  public static final String CTP_TYPE = "type";

  /**
   * Tells the implementation to only take in account a restricted
   * set of resolvers or none of them. (Boolean property)
   */
  public static final String CTP_RESTRICTED = "restricted";

  /**
   * Export parameter for export services implementations. This value must correspond to the
   * package implementation that will be used to export the CTP instance.
   * (ConfigFile property)
   */
  public static final String CTP_EXPORT_TYPE = "export";

  /**
   * Transport parameter for transport services implementations. This value must correspond to the
   * package implementation that will be used to transport the CTP instance.
   * (Array:ConfigFile property)
   */
  public static final String CTP_TRANSPORT_TYPE = "transport";
}
