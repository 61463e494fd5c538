package oracle.xdo.delivery.rightfax;

/**
 * Result codes shared by the RightFax handler; the RF_GEN, RF_SUBMIT and RF_QUERY groups overlap
 * in value, so a code only means something together with the operation that returned it.
 */
public interface RightFaxConstants
{
    /**
     * General codes; the submit and query switches in the handler both map RF_GEN_XMLERROR and
     * RF_GEN_UNKNOWNOPS to status 19.
     */
    public static final int RF_GEN_XMLERROR                 = -1;
    public static final int RF_GEN_CONNECTERROR             = -3;
    public static final int RF_GEN_UNKNOWNOPS               = -5;   // Unknown operation
    
    /**
     * Submit outcomes; only RF_SUBMIT_SUCCESSFUL is treated as success, and RF_SUBMIT_XSLERROR
     * shares the default branch with unknown codes.
     */
    public static final int RF_SUBMIT_XSLERROR              = -2;
    public static final int RF_SUBMIT_XSLINFOMISSING        = -4;   // Mandatory XSL parameter not found.
    /**
     * Same value as RF_QUERY_FAILED and RF_ERROR_NONE, so 0 is not a success code here.
     */
    public static final int RF_SUBMIT_FAILURE               = 0; 
    public static final int RF_SUBMIT_SUCCESSFUL            = 1;
    
    /**
     * Query job states; the handler treats codes 1 to 5, 8 and 11 to 20 as in progress, 6 and 7 as
     * sent, and 9 as failed.
     */
    public static final int RF_QUERY_NOINFO                 = -99;
    /**
     * RF_QUERY_NOINFO and RF_QUERY_FAILED have no case in the status switch and fall to its
     * default.
     */
    public static final int RF_QUERY_FAILED                 = 0; 
    public static final int RF_QUERY_NEEDSFCS               = 1;
    public static final int RF_QUERY_NEEDSCONVERSION        = 2;
    public static final int RF_QUERY_NEEDSTOBESENT          = 3;   
    public static final int RF_QUERY_INCONVERSION           = 4;   
    public static final int RF_QUERY_INSEND                 = 5;
    public static final int RF_QUERY_DONEOK                 = 6;
    public static final int RF_QUERY_MANUALFCS              = 7;
    public static final int RF_QUERY_INSCHEDULE             = 8;
    public static final int RF_QUERY_DONEERROR              = 9;
    public static final int RF_QUERY_DUPLICATE              = 10;
    public static final int RF_QUERY_ERROR                  = 11;
    public static final int RF_QUERY_NEEDSATTENTION         = 12;
    public static final int RF_QUERY_NEEDSATTACHMENT        = 13;
    public static final int RF_QUERY_HELDFORPREVIEW         = 14;
    public static final int RF_QUERY_INOCR                  = 15;
    public static final int RF_QUERY_INPRINT                = 16;
    public static final int RF_QUERY_QUEUEDFORPRINTING      = 17;
    public static final int RF_QUERY_QUEUEDFOROCR           = 18;
    public static final int RF_QUERY_INVALIDATION           = 19;
    public static final int RF_QUERY_INAPPROVAL             = 20;


    /**
     * Error detail codes; values 17 and 20 are not defined, and none of these constants is read by
     * the handler shown.
     */
    public static final int RF_ERROR_NONE             =   0;   // Requested operation completed with no problems
    public static final int RF_ERROR_BUSY             =   1;   // The remote fax machine was busy
    public static final int RF_ERROR_TRANSMISSIONERROR =  2;   // An error occurred during fax transmission
    public static final int RF_ERROR_POORQUALITY      =   3;   // Poor quality connection
    public static final int RF_ERROR_NOANSWER         =   4;   // Remote fax machine did not answer
    public static final int RF_ERROR_BADFCS           =   5;   // Could not create an FCS for the fax
    public static final int RF_ERROR_BADCONVERT       =   6;   // Could not convert document to fax format
    public static final int RF_ERROR_MAKEFCS          =   7;   // An FCS must be generated manually for document
    public static final int RF_ERROR_CANTSCHEDULE     =   8;   // Could not schedule the fax
    public static final int RF_ERROR_UNKNOWN          =   9;   // An unknown error occurred while sending fax
    public static final int RF_ERROR_HUMAN            =  10;   // Human answered the phone, cancelling transmission
    public static final int RF_ERROR_GROUP2           =  11;   // Destination does not support requested compression
    public static final int RF_ERROR_LOCALINUSE       =  12;   // The local fax modem is in use by another fax job
    public static final int RF_ERROR_LINEPROBLEM      =  13;   // A telephone line problem occurred
    public static final int RF_ERROR_BADPAPER         =  14;   // The remote fax machine encountered a paper jam
    public static final int RF_ERROR_BADSIGNATURE     =  15;   // Could not create digital signature for document
    public static final int RF_ERROR_NOSIGNATUREAUTHORIZATION = 16;
    public static final int RF_ERROR_DISCARDED        =  18;   // Submission was discarded. Refer to the reference Id
                                                               // line and the most recent RightFax event log entry for 
                                                               // a possible description of the error
    public static final int RF_ERROR_BADPHONE         =  19;
    public static final int RF_ERROR_INVALIDCODE      =  21;
    public static final int RF_ERROR_BADCODE          =  22;
    public static final int RF_ERROR_BADOCR           =  23;
    public static final int RF_ERROR_BADPRINT         =  24;
    public static final int RF_ERROR_NOLIBRARYDOCUMENTAUTHORIZATION      = 25;
    public static final int RF_ERROR_VIEWSTAR1        =  26;
    public static final int RF_ERROR_DISAPPROVED      =  27;
    public static final int RF_ERROR_EMAILDELIVERYERROR =    28;

}
