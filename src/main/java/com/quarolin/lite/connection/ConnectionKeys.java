/*
 * Holds String constants that ApiRequest and ApiResponse use as exact, case-sensitive JSON keys
 * and values; each is a static final literal, so javac copies the value into every class that
 * reads it, and a changed value needs those classes recompiled. On the request side VERB,
 * REQUEST_ID and AUTH_TOKEN are written into each request object; on the response side STATUS,
 * ERROR_CODE, ERROR_MESSAGE and REQUEST_ID are read and the status is compared with
 * STATUS_SUCCESS. The class holds no state, so nothing here depends on call order.
 */
package com.quarolin.lite.connection;

/**
* Helper class which keeps all keys
* used in JSON requests to and responses from the server.
*/
public class ConnectionKeys {

		// auth token
	public final static String AUTH_TOKEN = "AuthToken";
	/**
	 * ApiRequest.toJSON puts the verb under this key before any parameter, so a parameter also
	 * named Verb would replace it; ApiCombinedRequest also builds default request ids from the
	 * verb, as in Authenticate_1.
	 */
	public final static String VERB = "Verb";
	public final static String API_RESPONSES = "APIResponses";
	public final static String API_URL = "APIUrl";
	
		// LOGIN / REGISTER / RECOVER
	public final static String AUTHENTICATE = "Authenticate";
	public final static String CREATE_ACCOUNT = "CreateAccount";
	public final static String RECOVER_PASSWORD = "RecoverPassword";
	public final static String CHECK_EMAIL = "CheckEmail";
	public final static String CHECK_USERNAME = "CheckUsername";
	public final static String USERNAME_TAKEN = "UsernameTaken";
		
		// REGISTER
	public final static String FIRST_NAME = "FirstName";
	public final static String LAST_NAME = "LastName";
	public final static String COMPANY = "Company";
	public final static String USERNAME = "Username";
	public final static String EMAIL = "Email";
	public final static String PASSWORD = "Password";
	public final static String SITE_ID = "SiteId";
	public final static String GENDER = "Gender";
	public final static String ETHNICS = "Ethnics";
	public final static String CITY = "City";
	public final static String STATE = "State";
	public final static String COUNTRY = "Country";
	public final static String ZIP_CODE = "ZipCode";
	public final static String PHONE = "Phone";
	public final static String ADDRESS = "Address";
	public final static String AGE_GROUP = "AgeGroup";
	public final static String CONTACT = "Contact";
	public final static String WEBSITE = "Website";
	public final static String TAX_FORM = "TaxForm";

		// MODEL RELEASE
	public final static String UPLOAD_RELEASE = "UploadRelease";
	public final static String DOWNLOAD_MODEL_RELEASE = "DownloadModelRelease";
	/**
	 * Spelled with URL in capitals, unlike DetailUrl, SearchUrl, PreviewUrl and VideoUrl; since
	 * keys are matched exactly, the two spellings are different keys and neither may be changed to
	 * match the other.
	 */
	public final static String DOWNLOAD_URL = "DownloadURL";
	public final static String KEYMASTER_COMMENTS = "KeymasterComments";
	public final static String MODEL_RELEASE = "ModelRelease";
	public final static String MODEL_RELEASE_ID = "ModelReleaseId";
	public final static String KEYMASTER = "Keymaster";
	public final static String IS_RETRIABLE = "IsRetriable";
	/**
	 * ApiResponse reads this key with getString, which throws when it is missing; parsing then
	 * stops and code stays -1, so the reply counts as a connection error rather than a server
	 * error.
	 */
	public final static String STATUS = "Status";
	public final static String REASON = "Reason";
	public final static String COMPLETED = "Completed";
	public final static String LOOPBACK = "Loopback";
	/**
	 * The leading underscore in this value and the next is part of the string and must be kept
	 * wherever the value is written or compared.
	 */
	public final static String FORCE_RESPONSE_DURATION = "_ForceResponseDuration";
	public final static String FORCE_NO_PROFILE_INFO = "_ForceNoProfileInfo";
	public final static String PAGE = "Page";
	public final static String PAGE_SIZE = "PageSize";
	public final static String START_PAGE = "StartPage";
	public final static String COUNTRY_ID = "CountryId";
	public final static String CREDITS = "Credits";
	public final static String APPROVAL_RATIO = "ApprovalRatio";
	public final static String SALES = "Sales";
	public final static String MODEL_RELEASES = "ModelReleases";
	public final static String NAME = "Name";
	public final static String COUNTRIES = "Countries";
	public final static String GET_MODEL_RELEASES  = "GetModelReleases";
	public final static String DETAIL_URL = "DetailUrl";
	public final static String GET_MODEL_RELEASE_LISTS = "GetModelReleaseLists";
	public final static String GET_ACCOUNT_LISTS= "GetAccountLists";
	public final static String SEARCH_URL = "SearchUrl";
	public final static String OLD_PASSWORD = "OldPassword";
	public final static String APP_OS = "AppOS";
	public final static String APP_NAME = "AppName";
	public final static String APP_VERSION = "AppVersion";
	public final static String DEVICE_MODEL = "DeviceModel";

		// MODEL RELESE DETAILS
	public final static String FACE = "Face";
	public final static String FACE_IMAGE = "@Face";
	public final static String BOARD_THREADS = "BoardThreads";
	public final static String DESCRIPTION = "Description";
	public final static String AUTHOR = "Author";
	/**
	 * ApiRequest.toJSON writes this key only for a non-null, non-empty id, and ApiResponse copies
	 * it back when present. ApiCombinedResponse.getResponseByRequestId accepts the full id or the
	 * part before an underscore suffix, so asking for GetEarnings finds a response tagged
	 * GetEarnings_2.
	 */
	public final static String REQUEST_ID = "RequestId";
	public final static String LAST_ACCESS = "LastAccess";
	public final static String DATE = "Date";
	public final static String DOWNLOADS = "Downloads";
	/**
	 * The value, ThumbnailUrl, does not follow the constant name; wire text must be matched
	 * against the value, not the name.
	 */
	public final static String IMAGE_THUMBNAIL = "ThumbnailUrl";
	public final static String IMAGE = "Image";
	public final static String SITE = "Site";
	public final static String IMAGES_COUNT = "ImagesCount";
	public final static String TYPE = "Type";
	public final static String DOWNLOADED_KEYWORDS = "DownloadedKeywords";
	public final static String LICENSE = "License";
	public final static String EXTENDED_LICENSES = "ExtendedLicenses";
	public final static String RESOLUTION = "Resolution";
	public final static String PREVIEW_URL = "PreviewUrl";
	/**
	 * Read with getInt only when Status is not Success; if it is missing or not a number, parsing
	 * stops before RequestId and ErrorMessage are read, and code stays -1.
	 */
	public final static String ERROR_CODE = "ErrorCode";
	/**
	 * Optional: read on success and failure alike, and errorMessage stays null when the key is
	 * absent.
	 */
	public final static String ERROR_MESSAGE = "ErrorMessage";
	public final static String IMAGES = "Images";
	public final static String PRICE = "Price";
	public final static String SIZE = "Size";
	public final static String LICENSES = "Licenses";
	public final static String MESSAGE = "Message";
	public final static String MESSAGE_ID = "MessageId";
	public final static String APP_MESSAGE_ID = "AppMessageId";
	public final static String CLIENT_ID = "ClientId";

	/**
	 * The name NOTICE stands for the string ContactMessage, which is a separate key from Message
	 * above.
	 */
	public final static String NOTICE = "ContactMessage";
	public final static String TICKET_ID = "TicketId";
	
		// IMAGE DETAILS
	public final static String PREVIEW_CROP = "PreviewCrop";
	public final static String VIDEO = "Video";
	public final static String SCORE = "Score";
	public final static String KEYWORDS = "Keywords";
	public final static String SUGGESTED_KEYWORDS = "SuggestedKeywords";
	public final static String CATEGORIES = "Categories";
	/**
	 * The value, CanBeEdited, lacks the Category part of the constant name; only the value is sent
	 * or compared.
	 */
	public final static String CATEGORY_CAN_BE_EDITED = "CanBeEdited";
	public final static String SUGGESTED_CATEGORIES = "SuggestedCategories";
	public final static String PRICES = "Prices";
	public final static String SIZES = "Sizes";
	public final static String WIDTH = "Width";
	public final static String HEIGHT = "Height";
	public final static String FILE_SIZE = "FileSize";
	/**
	 * The value is spelled CanBeCanceled with one l, while the name has two; the value is the one
	 * matched, so it must stay as written.
	 */
	public final static String CAN_BE_CANCELLED = "CanBeCanceled";
	
	public final static String GET_IMAGE_SUGGESTED_INFO = "GetImageSuggestedInfo";
	public final static String UNIT = "Unit";
	public final static String BOARD_POSTS = "BoardPosts";

	// REGISTER DEVICE
	public final static String REGISTER_DEVICE = "RegisterDevice";
	public final static String UNREGISTER_DEVICE = "UnregisterDevice";
	public final static String DEVICE_UID = "DeviceUId";
	public final static String DEVICE_TOKEN = "DeviceToken";
	public final static String DEVICE_NAME = "DeviceName";
	public final static String DEVICE_VERSION = "DeviceVersion";
	public final static String APPLICATION_ID = "ApplicationId";

	/**
	 * Plural of AgeGroup, as GENDERS is of Gender; each pair differs by one trailing s and so
	 * names two distinct keys.
	 */
	public final static String AGE_GROUPS = "AgeGroups";
	public final static String GENDERS = "Genders";
	public final static String APP_OS_ANDROID = "Android";

		// MODEL RELEASE LIST
	public final static String MODEL_RELEASE_COUNT = "ModelReleasesCount";
	
		// ACCOUNT
	public final static String COLLECTIONS = "Collections";

		
		// ACCOUNT DETAILS
	public final static String TOTAL_FILES = "TotalFiles";
	public final static String CATEGORY_NAME = "CategoryName";
	public final static String CATEGORY_ID = "CategoryId";
	public final static String CATEGORY_IDS = "CategoryIds";
	/**
	 * The value, ParentCategoryId, has no Category prefix of its own, unlike the constant name.
	 */
	public final static String CATEGORY_PARENT_CATEGORY_ID = "ParentCategoryId";
	
		// STATUS
	public final static String STATUS_SUCCESS = "Success";
	/**
	 * ApiResponse never tests for this value: any Status other than the exact string Success,
	 * including Error and other casings such as success, is read as a failure and takes its code
	 * from ErrorCode.
	 */
	public final static String STATUS_ERROR = "Error";
	
		// CATEGORIES AND LICENSES
	public final static String GET_CATEGORIES = "GetCategories";
	public final static String GET_FILE_CATEGORIES = "GetFileCategories";
	public final static String SET_FILE_CATEGORIES = "SetFileCategories";
	
		// STATES
	public final static String STATES = "States";
	public final static String TOP = "Top";
	public final static String LEFT = "Left";

		// SIGHNED IN USER
	public final static String SUBMITTED = "Submitted";
	public final static String UPLOADS = "Uploads";
	
		// GET COMMUNITY STATS
	public final static String GET_COMMUNITY_STATS = "GetCommunityStats";
	public final static String USERS_ONLINE = "UsersOnline";
	public final static String GUESTS_ONLINE = "GuestsOnline";
	public final static String PHOTOGRAPHERS = "Photographers";

		// GET EARNINGS
	public final static String GET_EARNINGS = "GetEarnings";
	public final static String EARNINGS_TOTAL = "EarningsTotal";
	public final static String EARNINGS_COUNT = "EarningsCount";
	public final static String EARNINGS = "Earnings";
	public final static String TITLE = "Title";
	public final static String FILE_EXTENSION = "FileExtension";
	public final static String FILE_NAME = "FileName";
	public final static String TOTAL_USERS = "TotalUsers";
	public final static String TOTAL_REVENUE = "TotalRevenue";

		// ONLINE FILES
	public final static String GET_ONLINE_FILES = "GetOnlineFiles";
	public final static String ONLINE_FILES = "OnlineFiles";
	public final static String ONLINE_FILE = "OnlineFile";
	public final static String DELIVERY_DATE = "DeliveryDate";
	public final static String HAS_OLDER = "HasOlder";

		// UNFINISHED FILES
	public final static String GET_UNFINISHED_FILES = "GetUnfinishedFiles";
	public final static String UNFINISHED_FILES = "UnfinishedFiles";

		// ONLINE IMAGES
	public final static String ONLINE_FILES_COUNT = "OnlineFilesCount";

		// MAKE UNUSABLE IMAGES
	public final static String SUGGEST_IMAGE_INFO = "SuggestImageInfo";
	public final static String GET_PENDING_FILE = "GetPendingFile";
	/**
	 * GetOnlineFile is a prefix of GetOnlineFiles, yet if both are used as verbs their generated
	 * ids stay apart: getResponseByRequestId with GetOnlineFile matches GetOnlineFile_1 but not
	 * GetOnlineFiles_1, because the prefix test needs an underscore right after it.
	 */
	public final static String GET_ONLINE_FILE = "GetOnlineFile";

		// APPROVED MODEL RELEASE IMAGES
	public final static String GET_MODEL_RELEASE_IMAGES = "GetModelReleaseImages";
	public final static String UNFINISHED_FILES_COUNT = "UnfinishedFilesCount";
	
		// SET MODEL RELEASE IMAGES
	public final static String SET_IMAGE_MODEL_RELEASES = "SetImageModelReleases";
	/**
	 * Plural of ModelReleaseId, as CategoryIds is of CategoryId; the singular and plural are
	 * separate keys.
	 */
	public final static String MODEL_RELEASE_IDS = "ModelReleaseIds";

		// USERNAME EXISTS
	public final static String USERNAME_SUGGESTED = "SuggestedUsername";

		// IMPORTER
	public final static String IMPORT = "Import";
	public final static String GET_IMPORT_IMAGE_INFO = "GetImportImageInfo";
	public final static String IMAGE_ID = "ImageId";
	public final static String CAN_BE_SUBMITTED = "CanBeSubmitted";
	public final static String GET_TITLE_ORIGINALITY = "GetTitleOriginality";
	public final static String IMPORT_STATUS = "ImportStatus";
	public final static String PREVIOUSLY_IMPORTED = "PreviouslyImported";
	public final static String SUBSCRIPTION = "Subscription";
	public final static String CAN_AUTO_IMPORT = "CanAutoImport";
	public final static String GET_AUTO_SUBMITTABLE_IMAGES = "GetAutoSubmittableImages";
	public final static String DELETE_PENDING_IMAGE = "DeletePendingImage";
	public final static String CANCEL_PENDING_IMAGE = "CancelPendingImage";
	public final static String MONTHLY_IMAGES = "MonthlyImages";
	public final static String CANCEL_IMPORT_IMAGE = "CancelImportImage";
	public final static String FETCH_OLDER_IMPORT_IMAGES = "FetchOlderImportImages";
	public final static String INVALID_REASON = "InvalidReason";
	public final static String CAN_REQUEST_SUGGESTED_INFO = "CanRequestSuggestedInfo";

		// GET IMPORT STATUS	
	public final static String GET_IMPORT_STATUS = "GetImportStatus";

		// MODEL RELEASE LISTS
	public final static String ORDER_BY = "OrderBy";
	/**
	 * The value is just OldestUploads; the ORDER_BY part of the constant name is not in the
	 * string.
	 */
	public final static String ORDER_BY_OLDEST_UPLOADS = "OldestUploads";
	public final static String VALID_COUNT = "ValidCount";

	public final static String MODEL_RELEASE_NAME = "ModelReleaseName";
	
		// IMPORT IMAGE
	public final static String IMPORT_IMAGE = "ImportImage";

		// GET PENDING IMAGES
	public final static String GET_PENDING_IMAGES = "GetPendingImages";
	public final static String PENDING_IMAGES = "PendingImages";

		// GET REFUSED IMAGES
	public final static String MIN_IMPORT_ID = "MinImportId";
	public final static String MAX_IMPORT_ID = "MaxImportId";
	public final static String GET_REFUSED_IMAGES = "GetRefusedImages";
	public final static String GET_IMPORT_IMAGES = "GetImportImages";

		// UPDATE FILE INFO
	public final static String UPDATE_FILE_INFO = "UpdateFileInfo";
	public final static String UPDATE_ACCOUNT_INFO = "UpdateAccountInfo";

		// ACCOUNT INFO
	public final static String GET_ACCOUNT_INFO = "GetAccountInfo";

	public final static String RETURN_TYPE = "ReturnType";
	public final static String RETURN_TYPE_OBJECT = "Object";
	public final static String RETURN_TYPE_ARRAY = "Array";

	public final static String SERVER_TIME = "ServerTime";
	public final static String SHOW_BUYERS_APP_PROMO = "ShowBuyersAppPromo";

		// CHECK UPLOADED FILE
	public final static String GET_UPLOADED_FILE_INFO = "GetUploadedFileInfo";

		// CHECK VIDEO
	public final static String CAN_SELECT_ALL = "CanSelectAll";
	public final static String CAN_BE_RESUBMITTED = "CanBeResubmitted";
	/**
	 * Plural of Video, a separate key from the singular defined earlier.
	 */
	public final static String VIDEOS = "Videos";
	public final static String VIDEO_ID = "VideoId";
	public final static String VIDEO_URL = "VideoUrl";

		// SET IMPORT IMAGE
	public final static String SET_IMPORT_IMAGE_SUBMITTED = "SetImportImageSubmitted";
	/**
	 * If this value is used as the verb of the second request added to a batch without an id, its
	 * generated id is SetImportImageFileName_2: the number counts every request already added plus
	 * one, whatever their verbs.
	 */
	public final static String SET_IMPORT_IMAGE_FILE_NAME = "SetImportImageFileName";
}
