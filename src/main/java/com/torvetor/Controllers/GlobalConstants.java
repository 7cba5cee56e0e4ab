/*
 * Holds shared fixed values for the rest of the program: timing figures, the default share
 * duration, option flags, key and parameter names, a name length limit and a request path. It
 * keeps no state and does nothing on its own.
 */
package com.torvetor.Controllers;

public class GlobalConstants {
    public static final long POST_DELAY_MINIMAL_TIME = 100;
    public static final int WAIT_CHECK_TIME_INTERVAL = 300;
    public static final int WAIT_CHECK_ITERATIONS_TIMEOUT = 200;
    public static final long TOAST_LONG_LENGTH = 3500;

    /**
     * The default share duration is split across three fields that together give 0 days, 12 hours
     * and 0 minutes.
     */
    public static final int SHARE_DAYS_DEFAULT = 0;
    public static final int SHARE_HOURS_DEFAULT = 12;
    public static final int SHARE_MINUTES_DEFAULT = 0;

    public static final boolean SUPPORT_ALL_FILE_TYPES_FLAG = true;
    public static final boolean USE_REMOVE_DNOTE_THUMB_FLAG = true;

    public static final boolean FORWARDABLE_DEFAULT = false;
    public static final boolean BLUR_DEFAULT = false;
    public static final boolean PUBLIC_OR_PRIVATE_DEFAULT = true;


    public static final boolean START_WITH_FIRST_FLOW = false;

    public static final String FILE_INFO_KEY = "fileInfo";
    public static final String FILE_TYPE_KEY = "type";


    public static final String USER_EMAIL_KEY = "userEmail";
    public static final String SELF_MESSAGE_KEY = "self_message";




    public static final String _ID_KEY = "_id";
    public static final String ID_KEY = "id";


    public static final String IS_PUBLIC_KEY = "isPublic";



    public static final String NAME_KEY = "name";

    public static final int MAX_NUM_LETTERS = 25;


    public static final String TEXT_KEY = "text";
    public static final String EMAIL_KEY = "email";
    public static final String PICTURE_KEY = "picture";
    public static final String SENT_TO_USERS_KEY = "sentToUsers";
    public static final String PIC_URL_KEY = "picUrl";
    public static final String SENDER_KEY = "sender";


    /**
     * The type is Object rather than String, so it needs a cast anywhere a String parameter is
     * required.
     */
    public static final Object HTML = "html";

    public static final String CHAT_USER_ID_PARAM_KEY = "userid";


    /**
     * The path already carries two query parameters, so any further parameter must be appended
     * with "&", not "?".
     */
    public final static String SHARED_ITEMS2_URL = "/dashboard/shared-items2?removeAllThumb=true&getDirectRecipients=true";

    public static final String DNOTE_CONSTANT_NAME = "dnote";

}
