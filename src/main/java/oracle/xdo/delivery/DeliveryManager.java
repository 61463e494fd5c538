package oracle.xdo.delivery;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xdo.common.log.Logger;

/**
 * DeliveryManager is the class that is used to create a new delivery request
 * as an instance of AbstractDeliveryRequest's subclass.
 * Before you use this class, you have to add a factory for the request you want
 * if the request type is not supported by default. See Javadoc of
 * DeliveryRequestFactory for details.<br>
 *
 *
 * @see oracle.xdo.delivery.DeliveryRequestFactory
 * @see oracle.xdo.delivery.printer.PrinterDeliveryRequestFactory
 * @see oracle.xdo.delivery.smtp.SMTPDeliveryRequestFactory
 * @see oracle.xdo.delivery.ftp.FTPDeliveryRequestFactory
 * @see oracle.xdo.delivery.ipp.IPPDeliveryRequestFactory
 * @see oracle.xdo.delivery.webdav.WebDAVDeliveryRequestFactory
 * @see oracle.xdo.delivery.http.HTTPDeliveryRequestFactory
 * @see oracle.xdo.delivery.as2.AS2DeliveryRequestFactory
 * @see oracle.xdo.delivery.ssh2.SFTPDeliveryRequestFactory
 * @see oracle.xdo.delivery.rightfax.RightFaxDeliveryRequestFactory
 * @see oracle.xdo.delivery.cns.CNSDeliveryRequestFactory
 */
public class DeliveryManager extends DeliveryComponent
                               implements DeliveryTypeDefinitions {
    /**
     * Maps a request type string to one shared DeliveryRequestFactory instance; every read and
     * write happens under mLock, and reloadConfig replaces the whole table rather than clearing
     * it.
     */
    private static Hashtable mFact;
    /**
     * Starts at 0 and is pre-incremented, so the first request gets ID 1; it is shared by all
     * managers in the JVM.
     */
    private static int mReqId = 0; //request id, automatically generated
    private DeliveryConfig mConfig = null; //if mConfig is supplied

    /**
     * Guards mFact across registration, reload and request creation; getRequestId uses the class
     * monitor instead.
     */
    private static Object mLock = new Object();
    static {
      synchronized (mLock) {
        // Order matters: built-in channels go in first so that custom entries from the config file
        // cannot replace them, and the config must be read before its factories can be listed.
        if (mFact == null) {
          mFact = new Hashtable(); //DeliveryRequestFactory
          initDefaultFactories(); //load default delivery channels
          initConfigFile((String)null); //load custom default channels from config file
          initCustomFactories(); //load user as runtime delivery classes.
        }
      }
    }

    // load default delivery channels
    private static void initDefaultFactories() {
      try {
            //register request type and factories
            addRequestFactory(TYPE_SMTP_EMAIL,
                              "oracle.xdo.delivery.smtp.SMTPDeliveryRequestFactory");
            addRequestFactory(TYPE_IPP_PRINTER,
                              "oracle.xdo.delivery.ipp.IPPDeliveryRequestFactory");
            addRequestFactory(TYPE_PRINTER,
                              "oracle.xdo.delivery.printer.PrinterDeliveryRequestFactory");
            addRequestFactory(TYPE_IPP_FAX,
                              "oracle.xdo.delivery.ipp.IPPDeliveryRequestFactory"); //same as IPP_PRINTER
            addRequestFactory(TYPE_WEBDAV,
                              "oracle.xdo.delivery.webdav.WebDAVDeliveryRequestFactory");
            addRequestFactory(TYPE_FTP,
                              "oracle.xdo.delivery.ftp.FTPDeliveryRequestFactory");
            addRequestFactory(TYPE_HTTP,
                              "oracle.xdo.delivery.http.HTTPDeliveryRequestFactory");
            addRequestFactory(TYPE_EXTERNAL,
                              "oracle.xdo.delivery.external.ExternalDeliveryRequestFactory");
            addRequestFactory(TYPE_LOCAL,
                              "oracle.xdo.delivery.local.LocalDeliveryRequestFactory");
            addRequestFactory(TYPE_RIGHTFAX,
                              "oracle.xdo.delivery.rightfax.RightFaxDeliveryRequestFactory");
            addRequestFactory(TYPE_WCC,
                              "oracle.xdo.delivery.wcc.WCCDeliveryRequestFactory");
            addRequestFactory(TYPE_ODCS,
                              "oracle.xdo.delivery.odcs.ODCSRequestFactory");
            addRequestFactory(TYPE_CNS_EMAIL,
                              "oracle.xdo.delivery.cns.CNSDeliveryRequestFactory");
            addRequestFactory(TYPE_OBJECT_STORAGE,
                              "oracle.xdo.delivery.objectstorage.ObjectStorageDeliveryRequestFactory");
            addRequestFactory(TYPE_IAAS_OBJECT_STORAGE,
                              "oracle.xdo.delivery.iaas.objectstorage.ObjectStorageServiceDeliveryRequestFactory");
            //AS2 and SFTP are only registered when their classes are available
            try {
                // Probing the class first lets a missing optional library skip this channel
                // quietly instead of throwing InvalidFactoryException and ending the whole default
                // registration.
                Class.forName("oracle.xdo.delivery.as2.AS2DeliveryRequestFactory");
                addRequestFactory(TYPE_AS2,
                                  "oracle.xdo.delivery.as2.AS2DeliveryRequestFactory");
              }
              catch (ClassNotFoundException e) {}

              try {
                Class.forName("oracle.xdo.delivery.ssh2.SFTPDeliveryRequestFactory");
                addRequestFactory(TYPE_SFTP,
                                  "oracle.xdo.delivery.ssh2.SFTPDeliveryRequestFactory");
              }
              catch (ClassNotFoundException e) {}
      }
      catch (InvalidFactoryException e) {
        // A single failing default registration aborts the try block, so every channel listed
        // after it stays unregistered for this load.
        DeliveryUtil.log(null, "initDefaultFactories(): Exception occurred : " +
            e.getMessage(), 1, null);
      }
    }

    /**
     * A null file name is passed at static init; any failure is only logged, so startup goes on
     * with built-in channels alone.
     */
    private static void initConfigFile(String pFilename) {

      try {
        //load customized default properties from config file.
        DeliveryConfigReader.load(pFilename);
        DeliveryUtil.log(null, "initConfig(): config file used :" +
            DeliveryConfigReader.getConfigFile(), 1, null);
      } catch (Exception e) {
        DeliveryUtil.log(null, "initConfig() : Failed to load config file : " +
                         DeliveryConfigReader.getConfigFile(), 1, null);
      }
    }

    /**
     * Same as the file variant, but reads the configuration from a stream; errors are logged with
     * their message and never thrown.
     */
    private static void initConfigFile(InputStream pConfig) {

      try {
        //load customized default properties from config file.
        DeliveryConfigReader.load(pConfig);
        DeliveryUtil.log(null, "initConfig(): config input stream was used.",
                         1,
                         null);

      } catch (Exception e) {
        DeliveryUtil.log(null, "initConfig() : Failed to load config file : " +
                         DeliveryConfigReader.getConfigFile() +
                         " , error=" + e.getMessage(), 1, null);
      }
    }


    //called after initConfig()
    private static void initCustomFactories() {
      // Custom channels are read from whichever configuration initConfigFile loaded last; null
      // means none were given.
      Hashtable h = DeliveryConfigReader.getFactories();
      if(h != null) {
        DeliveryUtil.log(null, "initCustomFactories(): loading custom delivery channels :" +
                         h.toString(),
                         1, null);
          String s = null;
          Enumeration e = h.keys();
          while(e.hasMoreElements()) {
            s = (String)e.nextElement();
            // A type already present, built-in or earlier in this table, is skipped, so defaults
            // can never be overridden from configuration.
            if(mFact.get(s) != null) {
              DeliveryUtil.log(null,
                               "initCustomFactories(): loaded custom delivery channel conflicts with existing one, ignoring it. :" +
                               s, 1, null);
              continue; //cannot override default channels.
            }
            // A bad custom factory is logged and skipped, so the remaining custom channels still
            // load.
            try {
              addRequestFactory(s, (String)h.get(s));
              DeliveryUtil.log(null,
                               "initCustomFactories(): loaded custom delivery channel has been registered :" +
                               s, 1, null);
            } catch(InvalidFactoryException ex) {
              DeliveryUtil.log(null,
                               "initCustomFactories(): Failed to load the custom delivery channel [" + s + "] : " +
                                ex.getMessage(), 1, null);
            }
          }

       }
    }


    /**
     * Constructs a new DeliveryManager without any configuration got loaded.
     * This is for backward compatible issue.
     */
    public DeliveryManager() throws InvalidFactoryException {
      Logger.init();
      // With no DeliveryConfig, defaults come from the globally loaded configuration.
      initProperties();
    }

    /**
     * Constructs a server configuraiton for use of Distributed Delivery system
     */
    public DeliveryManager(DeliveryConfig config) throws InvalidFactoryException {
      Logger.init();
      // Null or unloaded configs are rejected up front, so mConfig is either null or loaded
      // everywhere else.
      if (config != null) {
        if (config.isLoaded()) {
          mConfig = config;
        }
        else {
          throw new InvalidFactoryException("Config is not loaded");
        }
      }
      else {
        throw new InvalidFactoryException("Config is null");
      }
      initProperties();

    }

    //init default properties and add it to mProps.
    //this must be called after each constructor is called.
    private void initProperties() throws InvalidFactoryException {
      //load default properties from the config
      Hashtable h = mConfig!=null? mConfig.getProperties():DeliveryConfigReader.getProperties();

      if(h != null) {
      // Nothing is logged when the config holds no defaults, but addProperties still receives the
      // null table.
      DeliveryUtil.log(this, "initConfig(): loading default properties :" + h.toString(),
                       1, getProperties());
      }
      addProperties(h);
    }

    /**
     * Constructs a new DeliveryManager with the specified globalOptions.
     * @param pGlobalOptions  these options are used in all DeliveryRequest
     */
    public DeliveryManager(Hashtable pGlobalOptions) throws InvalidFactoryException {
      Logger.init();
      // The caller's table becomes this manager's property table itself; config defaults are then
      // added into it.
      mProps = pGlobalOptions;
      initProperties();
    }

    /**
     * Creates a new instance of a delivery request.
     * @param pRequestType request type. request type can be any one of the
     * following (there may be some other possible values):
     * <ul>
     * <li>TYPE_IPP_PRINTER</li>
     * <li>TYPE_PRINTER</li>
     * <li>TYPE_SMTP_EMAIL</li>
     * <li>TYPE_WEBDAV</li>
     * <li>TYPE_FTP</li>
     * <li>TYPE_HTTP</li>
     * <li>TYPE_AS2</li>
     * <li>TYPE_SFTP</li>
     * <li>TYPE_LOCAL</li>
     * <li>TYPE_RIGHTFAX</li>
     * <li>TYPE_WCC</li>
     * <li>TYPE_ODCS</li>
     * <li>TYPE_CNS_EMAIL</li>
     * </ul>
     * @return a new instance of delivery request.
     */
    public DeliveryRequest createRequest(String pRequestType) throws
        UndefinedRequestTypeException {
      AbstractDeliveryRequest req = null;
      DeliveryUtil.log(this, "createRequest(): called with request type :"+ pRequestType,
                       1, getProperties() );
      // Lookup, creation and handler creation run under one lock so a concurrent reloadConfig
      // cannot swap mFact between the get calls.
      synchronized (mLock) {
        if (mFact.get(pRequestType) == null)
          throw new UndefinedRequestTypeException("Unknown request type: " +
                  pRequestType);

        req = (AbstractDeliveryRequest) ((DeliveryRequestFactory)
                                         mFact.get(pRequestType)).createRequest();
        req.setType(pRequestType);
        //the manager's properties are added to the request, not set as its table
        req.addProperties(mProps);
        // Each request gets a fresh ID from the process-wide counter, unique across all managers.
        req.setRequestId(getRequestId());

        // A new handler is made per request, while the factory itself is shared.
        DeliveryRequestHandler handler =
          ((DeliveryRequestFactory) mFact.get(pRequestType)).createRequestHandler();

        req.setRequestHandler(handler);
        // May be null when the manager was built without a DeliveryConfig.
        req.setDeliveryConfig(mConfig);

      }
      DeliveryUtil.log(this, "createRequest(): exiting", 1,
                       getProperties() );
      return req;
    }

   /**
    * Gets an incremental ID. The given ID will be not duplicated.
    * @return an incremental ID
    */
    public static synchronized int getRequestId() {
       // Synchronized so concurrent callers never get the same value.
       return ++mReqId;
    }

    /**
     * Adds a delivery factory in you own Java code.
     * @param pRequestType request type
     * @param pFactoryClassName class name of factory
     */
    public static void addRequestFactory(String pRequestType,
                                         String pFactoryClassName) throws
        InvalidFactoryException {


      synchronized (mLock) {
          // Registering a type twice is an error; reload builds a new table, so re-registration
          // works only after reloadConfig.
          if (mFact.get(pRequestType) != null)
            throw new InvalidFactoryException(
                "The factory for this request type has alraedy been registered. :"
                + pRequestType);

          DeliveryRequestFactory factory = null;

          try {
            Class factoryClass;
            factoryClass = Class.forName(pFactoryClassName);
            //check whether or not if the class implemented _RequestFactory
            Class[] interfaces = factoryClass.getInterfaces();
            boolean isImplemented = false;
            for (int i = 0; i < interfaces.length; i++) {
              // The check matches any directly implemented interface whose name ends in
              // "DeliveryRequestFactory"; interfaces inherited through a superclass are not seen
              // here.
              if (interfaces[i].getName().endsWith("DeliveryRequestFactory")) {
                isImplemented = true;
                break;
              }
            }
           if (!isImplemented)
            throw new InvalidFactoryException(
                "DeliveryRequestFactory interface is not implemented in " +
                factoryClass.getName());

            // Needs an accessible no-argument constructor; the cast still guards against a
            // name-only match above.
            factory = (DeliveryRequestFactory)factoryClass.newInstance();
              } catch (ClassNotFoundException e) {
                throw new InvalidFactoryException(
                    "The class specified was not found. :" + pFactoryClassName);
              } catch (java.lang.IllegalAccessException e) {
                throw new InvalidFactoryException(
                    "Cannot access to the constructor of this class :" +
                    pFactoryClassName);
              } catch (java.lang.InstantiationException e) {
                throw new InvalidFactoryException(
                    "Error occurs during the instance creation of this class :" +
                    pFactoryClassName);
              } catch(ClassCastException e) {
            throw new InvalidFactoryException(
                "Error occurs during casting the instance to DeliveryRequestFactory. :" +
                pFactoryClassName);
          }
        // Stored only after every check passed, so a failed registration leaves the table
        // unchanged.
        mFact.put(pRequestType, factory);
      }
    }

    /**
     * Reloads the configuration from the xml file at the specified location.
     * This is a static method and so once the config is reloaded, the change
     * is applied for all of subsequently created objects.
     */
    public static void reloadConfig(String pConfigFile) {
      synchronized (mLock) {
        // Dropping the old table removes factories added at runtime through addRequestFactory too,
        // not only configured ones.
        mFact = new Hashtable();
        initDefaultFactories();
        initConfigFile(pConfigFile);
        initCustomFactories();
      }
    }

  /**
   * Reloads the configuration from the given input stream.
    * @param pConfig is the InputStream which is used as a configuration.
   */
    public static void reloadConfig( InputStream pConfig) {

      synchronized (mLock) {
         mFact = new Hashtable();
         initDefaultFactories();
         initConfigFile(pConfig);
         initCustomFactories();
       }
    }
    /**
     * Returns a user-friendly server name array.
     *
     */
    public String[] getServerNames() {
      // Server lookups follow the same rule as properties: the manager's own config first,
      // otherwise the global one.
      return mConfig!=null? mConfig.getServerNames():DeliveryConfigReader.getServerNames();
    }

    /**
     * Returns a user-friendly server name array.
     *
     */
     public String[] getServerNames(String pServerType) {
      return mConfig!=null? mConfig.getServerNames(pServerType):DeliveryConfigReader.getServerNames(pServerType);
     }
    /**
     * Returns a user-friendly default server name array.
     *
     */
     public String[] getDefaultServerNames() {
      return mConfig!=null? mConfig.getDefaultServerNames():DeliveryConfigReader.getDefaultServerNames();
     }
    /**
     * gets default server name for the given server type
     */
     public String getDefaultServerName(String pServerType) {
      return mConfig!=null? mConfig.getDefaultServerName(pServerType):DeliveryConfigReader.getDefaultServerName(pServerType);
     }



}
