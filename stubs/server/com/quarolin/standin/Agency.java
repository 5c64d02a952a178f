package com.quarolin.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.color.ColorSpace;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The agency's side of the stand-in (see StandInServers): accounts, tokens, pictures, sales, model
 * releases, import lists and the rest, in memory with their files under a temp folder, and the
 * answer to every API verb. The public methods are what the agency's staff and buyers do, and what
 * a test inspects. All state is guarded by this object's lock.
 */
public class Agency {
    public static final String UNFINISHED = "Unfinished";
    public static final String PENDING = "Pending";
    public static final String ONLINE = "Online";
    public static final String REFUSED = "Refused";

    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long TOKEN_LIFETIME = 24 * 3600 * 1000L;
    private static final long ONLINE_WINDOW = 15 * 60 * 1000L;
    private static final List<String> SITES = List.of("instagram", "google");
    /** Import images with fewer pixels are invalid (ImageValidationState WRONG_RESOLUTION). */
    public static final int MIN_IMPORT_PIXELS = 640 * 480;
    private static final Set<String> STOP_WORDS = Set.of("the", "and", "with", "for", "from", "img", "dsc",
            "jpg", "jpeg", "png", "pxl", "photo", "image", "over", "into", "this", "that", "some");
    private static final Pattern MOBILE_UPLOAD = Pattern.compile("^mobileupload_.*?_\\d+_(.+)$");
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static class Account {
        public final String username;
        public final String clientId;
        public String password;
        public String email;
        public String firstName = "", lastName = "", website = "", company = "", address = "", city = "",
                zipCode = "", phone = "", state = "", countryId = "";
        public Path face;
        public final List<Long> passwordRecoveries = new ArrayList<>();

        Account(String username, String password, String email, String clientId) {
            this.username = username;
            this.password = password;
            this.email = email;
            this.clientId = clientId;
        }
    }

    public static class Picture {
        public final int id;
        public final Account owner;
        /** The FTP file name, null for a picture made from an import. */
        public final String fileName;
        public final Path file;
        public final long uploaded;
        public String status = UNFINISHED;
        public long statusChanged;
        public String reason;
        public String title, description, keywords, license = "RF", keymasterComments;
        public boolean keymaster;
        public JsonObject extendedLicenses;
        public final List<String> categoryIds = new ArrayList<>();
        public final List<Integer> modelReleaseIds = new ArrayList<>();
        public Suggestion suggestion;
        public ImportImage importImage;
        private int[] size;

        Picture(int id, Account owner, String fileName, Path file, long uploaded) {
            this.id = id;
            this.owner = owner;
            this.fileName = fileName;
            this.file = file;
            this.uploaded = uploaded;
            this.statusChanged = uploaded;
        }
    }

    public static class Sale {
        public final Picture picture;
        public final String license;
        public final double price, earnings;
        public final String downloadedKeywords;
        public final long date;

        Sale(Picture picture, String license, double price, double earnings, String downloadedKeywords, long date) {
            this.picture = picture;
            this.license = license;
            this.price = price;
            this.earnings = earnings;
            this.downloadedKeywords = downloadedKeywords;
            this.date = date;
        }
    }

    public static class ModelRelease {
        public final int id;
        public final Account owner;
        public final String firstName, lastName;
        public final int gender, country, ageGroup, ethnics;
        public final Path file;

        ModelRelease(int id, Account owner, String firstName, String lastName, int gender, int country, int ageGroup,
                     int ethnics, Path file) {
            this.id = id;
            this.owner = owner;
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = gender;
            this.country = country;
            this.ageGroup = ageGroup;
            this.ethnics = ethnics;
            this.file = file;
        }
    }

    /** One image on a user's list of a site (instagram, google) that the agency can import. */
    public static class ImportImage {
        public final int importId;
        public final Account owner;
        public final String site, siteId, caption;
        public final Path file;
        public final long date;
        /** 0 when valid, else the app's ImageValidationState value. */
        public final int invalidReason;
        /** Older images stay hidden until the app asks for them (FetchOlderImportImages). */
        public boolean older;
        public boolean submitted, previouslyImported;
        /** The FTP file name the app uploaded this image under (SetImportImageFileName). */
        public String fileName;
        public Picture picture;

        ImportImage(int importId, Account owner, String site, String siteId, String caption, Path file, long date,
                    int invalidReason, boolean older) {
            this.importId = importId;
            this.owner = owner;
            this.site = site;
            this.siteId = siteId;
            this.caption = caption;
            this.file = file;
            this.date = date;
            this.invalidReason = invalidReason;
            this.older = older;
        }
    }

    public static class Suggestion {
        public final int ticket;
        public final Account owner;
        public final String keywords;
        public final List<String> categoryIds;

        Suggestion(int ticket, Account owner, String keywords, List<String> categoryIds) {
            this.ticket = ticket;
            this.owner = owner;
            this.keywords = keywords;
            this.categoryIds = categoryIds;
        }
    }

    public static class ContactMessage {
        public final Account account;
        public final String email, message;
        public final long date;

        ContactMessage(Account account, String email, String message, long date) {
            this.account = account;
            this.email = email;
            this.message = message;
            this.date = date;
        }
    }

    public static class DeviceRegistration {
        public final Account account;
        /** The RegisterDevice params: AppOS, AppName, AppVersion, DeviceUId, DeviceToken, DeviceName, ... */
        public final Map<String, String> fields;

        DeviceRegistration(Account account, Map<String, String> fields) {
            this.account = account;
            this.fields = fields;
        }
    }

    private static class Token {
        final Account account;
        long expires;
        long lastUsed;

        Token(Account account, long now) {
            this.account = account;
            this.expires = now + TOKEN_LIFETIME;
            this.lastUsed = now;
        }
    }

    /** A file part of a multipart request. */
    static class Part {
        final String name, filename;
        final byte[] content;

        Part(String name, String filename, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.content = content;
        }
    }

    static class ApiError extends Exception {
        final int code;
        final Object[] extra;

        ApiError(int code, String message, Object... extra) {
            super(message);
            this.code = code;
            this.extra = extra;
        }
    }

    private final Path root;
    private final JsonObject data;
    private final Map<String, JsonObject> categories = new LinkedHashMap<>();
    String baseUrl;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<Integer, Picture> pictures = new LinkedHashMap<>();
    private final Map<Integer, ModelRelease> releases = new LinkedHashMap<>();
    private final List<Sale> sales = new ArrayList<>();
    private final Map<String, List<ImportImage>> importLists = new HashMap<>();
    private final Map<Integer, Suggestion> tickets = new HashMap<>();
    private final List<ContactMessage> contactMessages = new ArrayList<>();
    private final Map<String, DeviceRegistration> devices = new LinkedHashMap<>();
    private final Map<String, Integer> uploading = new HashMap<>();
    private final List<String> verbs = new ArrayList<>();
    private boolean reviewClosed;
    private int nextClientId = 100001, nextImageId = 50001, nextReleaseId = 701, nextImportId = 1, nextTicket = 9001;

    Agency(Path root, Path dataFile) throws IOException {
        this.root = root;
        this.data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (JsonElement c : data.getAsJsonArray("Categories")) {
            categories.put(c.getAsJsonObject().get("CategoryId").getAsString(), c.getAsJsonObject());
        }
    }

    // ---- what the staff and buyers do, and what a test inspects ----

    public synchronized Account createAccount(String username, String password, String email) {
        try {
            return newAccount(username, password, email);
        } catch (ApiError e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** The verbs the app has sent, in order. */
    public synchronized List<String> verbs() {
        return new ArrayList<>(verbs);
    }

    public synchronized Account account(String username) {
        return username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
    }

    public synchronized Picture picture(int imageId) {
        return pictures.get(imageId);
    }

    public synchronized List<Picture> pictures(String username) {
        Account a = account(username);
        return pictures.values().stream().filter(p -> p.owner == a).collect(Collectors.toList());
    }

    /** A reviewer accepts a picture in review: it goes online. */
    public synchronized void approve(int imageId) {
        setReviewed(imageId, ONLINE, null);
    }

    /** A reviewer refuses a picture in review, giving the reason the user sees. */
    public synchronized void refuse(int imageId, String reason) {
        setReviewed(imageId, REFUSED, reason);
    }

    private void setReviewed(int imageId, String status, String reason) {
        Picture p = pictures.get(imageId);
        if (p == null || !PENDING.equals(p.status)) {
            throw new IllegalStateException("Image " + imageId + " is not in review");
        }
        p.status = status;
        p.reason = reason;
        p.statusChanged = System.currentTimeMillis();
    }

    /** A buyer buys an online picture; earnings is the contributor's share of the price. */
    public synchronized Sale recordSale(int imageId, String license, double price, double earnings,
                                        String downloadedKeywords) {
        Picture p = pictures.get(imageId);
        if (p == null || !ONLINE.equals(p.status)) {
            throw new IllegalStateException("Image " + imageId + " is not online");
        }
        Sale s = new Sale(p, license, price, earnings, downloadedKeywords, System.currentTimeMillis());
        sales.add(s);
        return s;
    }

    /** The user deletes a picture on the site: it leaves that site's import list. */
    public synchronized void removeImportImage(String username, String site, String siteId) {
        List<ImportImage> list = importLists.get(account(username).clientId + "/" + site);
        if (list != null) {
            list.removeIf(i -> i.siteId.equals(siteId));
        }
    }

    /**
     * The agency finds an image on the user's account of a site: it lands on that site's import
     * list, which also makes the site count as connected. The file is copied; an older image stays
     * hidden until the app fetches older images.
     */
    public synchronized ImportImage addImportImage(String username, String site, String siteId, String caption,
                                                   Path file, boolean older) throws IOException {
        Account a = account(username);
        if (a == null || !SITES.contains(site)) {
            throw new IllegalArgumentException("Unknown account or site");
        }
        int id = nextImportId++;
        Path copy = root.resolve("imports").resolve(id + extension(file.getFileName().toString()));
        Files.createDirectories(copy.getParent());
        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
        ImportImage i = new ImportImage(id, a, site, siteId, caption, copy, System.currentTimeMillis(),
                validateImport(copy), older);
        importLists.computeIfAbsent(a.clientId + "/" + site, k -> new ArrayList<>()).add(i);
        return i;
    }

    /** A release the user sent earlier, e.g. from another device: it is on the account's list. */
    public synchronized ModelRelease addModelRelease(String username, String firstName, String lastName, int gender,
                                                     int country, int ageGroup, int ethnics, String fileName,
                                                     byte[] content) throws IOException {
        Account a = account(username);
        if (a == null) {
            throw new IllegalArgumentException("Unknown account");
        }
        int id = nextReleaseId++;
        ModelRelease r = new ModelRelease(id, a, firstName, lastName, gender, country, ageGroup, ethnics,
                store("releases", id + extension(fileName), content));
        releases.put(id, r);
        return r;
    }

    /** A picture the user uploaded by FTP earlier, e.g. from another device; it starts unfinished. */
    public synchronized Picture addUploadedPicture(String username, String fileName, byte[] content) throws IOException {
        Account a = account(username);
        if (a == null) {
            throw new IllegalArgumentException("Unknown account");
        }
        Path file = ftpHome(a).resolve(fileName);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        Picture x = new Picture(nextImageId++, a, fileName, file, System.currentTimeMillis());
        pictures.put(x.id, x);
        return x;
    }

    public synchronized List<ModelRelease> modelReleases(String username) {
        Account a = account(username);
        return releases.values().stream().filter(r -> r.owner == a).collect(Collectors.toList());
    }

    /** Staff close the review desk for maintenance, or open it again: meanwhile nothing new goes in review. */
    public synchronized void closeReview(boolean closed) {
        reviewClosed = closed;
    }

    /** The files in the user's FTP folder, by name, with their sizes in bytes. */
    public synchronized Map<String, Long> ftpFiles(String username) throws IOException {
        Map<String, Long> files = new TreeMap<>();
        try (Stream<Path> list = Files.list(ftpHome(account(username)))) {
            for (Path f : (Iterable<Path>) list::iterator) {
                files.put(f.getFileName().toString(), Files.size(f));
            }
        }
        return files;
    }

    public synchronized List<ContactMessage> contactMessages() {
        return new ArrayList<>(contactMessages);
    }

    /** Registered devices by DeviceToken. */
    public synchronized Map<String, DeviceRegistration> deviceRegistrations() {
        return new LinkedHashMap<>(devices);
    }

    /** Lets every issued token run out, so the app's next call has to authenticate again. */
    public synchronized void expireTokens() {
        for (Token t : tokens.values()) {
            t.expires = 0;
        }
    }

    // ---- used by StandInServers ----

    synchronized Account accountByClientId(String clientId) {
        for (Account a : accounts.values()) {
            if (a.clientId.equals(clientId)) return a;
        }
        return null;
    }

    synchronized List<String> clientIds() {
        return accounts.values().stream().map(a -> a.clientId).collect(Collectors.toList());
    }

    Path ftpHome(Account a) {
        return root.resolve("ftp").resolve(a.clientId);
    }

    synchronized void uploading(String clientId, String fileName, int change) {
        uploading.merge(clientId + "/" + fileName, change, Integer::sum);
    }

    /** The file behind a URL this server answered: /files/{preview|thumb|face|release|import}/{id}.{ext}. */
    synchronized Path file(String kind, String id) {
        switch (kind) {
            case "preview":
            case "thumb":
                Picture p = pictures.get(toInt(id, 0));
                return p == null ? null : p.file;
            case "face":
                Account a = accountByClientId(id);
                return a == null ? null : a.face;
            case "release":
                ModelRelease r = releases.get(toInt(id, 0));
                return r == null ? null : r.file;
            case "import":
                for (List<ImportImage> list : importLists.values()) {
                    for (ImportImage i : list) {
                        if (String.valueOf(i.importId).equals(id)) return i.file;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /** Answers the requests of one envelope: an array, or an object by RequestId for combined requests. */
    synchronized JsonObject answer(JsonArray requests, Part part) {
        boolean combined = false;
        for (JsonElement r : requests) {
            combined |= r.isJsonObject() && r.getAsJsonObject().has("RequestId");
        }
        JsonObject first = requests.size() > 0 && requests.get(0).isJsonObject()
                ? requests.get(0).getAsJsonObject() : null;
        if (combined && first != null && !"Authenticate".equals(str(first, "Verb"))
                && !"Loopback".equals(str(first, "Verb"))) {
            // one token for the whole batch: a bad one refuses it in the envelope
            try {
                token(first, System.currentTimeMillis());
            } catch (ApiError e) {
                return obj("Status", "Error", "ErrorCode", e.code, "ErrorMessage", e.getMessage());
            }
        }
        JsonObject byId = new JsonObject();
        JsonArray list = new JsonArray();
        int n = 0;
        for (JsonElement r : requests) {
            n++;
            JsonObject req = r.isJsonObject() ? r.getAsJsonObject() : new JsonObject();
            JsonObject res = handle(req, part);
            if (combined) {
                byId.add(req.has("RequestId") ? str(req, "RequestId") : str(req, "Verb") + "_" + n, res);
            } else {
                list.add(res);
            }
        }
        return obj("Status", "Success", "ServerTime", date(System.currentTimeMillis()),
                "APIResponses", combined ? byId : list);
    }

    private JsonObject handle(JsonObject req, Part part) {
        verbs.add(String.valueOf(str(req, "Verb")));
        try {
            return dispatch(String.valueOf(str(req, "Verb")), req, part);
        } catch (ApiError e) {
            return putAll(obj("Status", "Error", "ErrorCode", e.code, "ErrorMessage", e.getMessage()), e.extra);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JsonObject dispatch(String verb, JsonObject p, Part part) throws ApiError, IOException {
        long now = System.currentTimeMillis();
        switch (verb) {
            case "Loopback":
                return ok();
            case "Authenticate":
                return authenticate(p, now);
        }
        Token t = token(p, now);
        t.lastUsed = now;
        switch (verb) {
            case "CreateAccount":
                newAccount(str(p, "Username"), str(p, "Password"), str(p, "Email"));
                return ok();
            case "CheckUsername":
                return checkUsername(p);
            case "CheckEmail":
                checkEmail(str(p, "Email"));
                return ok();
            case "RecoverPassword":
                return recoverPassword(p, now);
        }
        Account a = t.account;
        if (a == null) throw new ApiError(203, "This request needs a signed-in user.");
        switch (verb) {
            case "GetAccountInfo":
                return accountInfo(a);
            case "GetAccountLists":
                return ok("Countries", data.get("Countries"));
            case "UpdateAccountInfo":
                return updateAccount(a, p, part);
            case "GetModelReleases":
                return modelReleases(a, p);
            case "GetModelReleaseLists":
                return ok("Genders", data.get("Genders"), "AgeGroups", data.get("AgeGroups"),
                        "Ethnics", data.get("Ethnics"), "Countries", data.get("Countries"));
            case "UploadRelease":
                return uploadRelease(a, p, part);
            case "DownloadModelRelease": {
                ModelRelease r = release(a, str(p, "ModelReleaseId"));
                return ok("DownloadURL", baseUrl + "files/release/" + r.id + "?ext="
                        + extension(r.file.getFileName().toString()).replace(".", ""));
            }
            case "GetModelReleaseImages": {
                ModelRelease r = release(a, str(p, "ModelReleaseId"));
                return pictureList(a, p, "Images", "ImagesCount", x -> x.modelReleaseIds.contains(r.id));
            }
            case "SetImageModelReleases":
                return setModelReleases(a, p);
            case "GetEarnings":
                return earnings(a, p);
            case "GetOnlineFiles":
                return onlineFiles(a, p);
            case "GetOnlineFile":
                return onlineFile(a, p);
            case "GetCommunityStats":
                return communityStats(now);
            case "GetAutoSubmittableImages":
                return pictureList(a, p, "Images", "ImagesCount", x -> UNFINISHED.equals(x.status)
                        && x.importImage != null && !x.importImage.submitted && canBeSubmitted(x.importImage));
            case "GetUnfinishedFiles":
                return pictureList(a, p, "UnfinishedFiles", "UnfinishedFilesCount", x -> UNFINISHED.equals(x.status));
            case "GetPendingImages":
                return pictureList(a, p, "Images", "ImagesCount", x -> PENDING.equals(x.status));
            case "GetRefusedImages":
                return pictureList(a, p, "Images", "ImagesCount", x -> REFUSED.equals(x.status));
            case "GetPendingFile":
                return ok("Image", pictureJson(picture(a, p)));
            case "CancelPendingImage": {
                Picture x = picture(a, p);
                if (!PENDING.equals(x.status)) throw new ApiError(1606, "The image is not in review.");
                x.status = UNFINISHED;
                x.statusChanged = now;
                return ok();
            }
            case "DeletePendingImage":
                return deletePicture(picture(a, p));
            case "UpdateFileInfo":
                return updateFileInfo(picture(a, p), p, now);
            case "GetFileCategories": {
                Picture x = picture(a, p);
                return ok("CanBeEdited", canEditCategories(x) ? 1 : 0, "Categories", categoriesJson(x.categoryIds));
            }
            case "SetFileCategories":
                return setCategories(picture(a, p), p);
            case "GetCategories": {
                JsonObject all = new JsonObject();
                categories.forEach(all::add);
                return ok("Categories", all);
            }
            case "GetTitleOriginality":
                return titleOriginality(p);
            case "SuggestImageInfo":
                return suggest(a, p, part);
            case "GetImageSuggestedInfo": {
                Suggestion s = tickets.get(toInt(str(p, "TicketId"), 0));
                if (s == null || s.owner != a) throw new ApiError(4802, "Invalid ticket.");
                return ok("SuggestedKeywords", s.keywords, "SuggestedCategories", categoriesJson(s.categoryIds));
            }
            case "GetUploadedFileInfo":
                return uploadedFileInfo(a, str(p, "FileName"), now);
            case "SetImportImageFileName":
                return setImportFileName(a, p);
            case "GetImportStatus":
                return importStatus(a, p);
            case "GetImportImages":
                return importImages(a, p);
            case "FetchOlderImportImages":
                importList(a, str(p, "Site")).forEach(i -> i.older = false);
                return ok();
            case "ImportImage":
                return importImage(a, p, now);
            case "SetImportImageSubmitted":
                importEntry(a, p).submitted = true;
                return ok();
            case "GetImportImageInfo":
                return importImageInfo(a, p);
            case "CancelImportImage":
                return cancelImport(a, p);
            case "RegisterDevice":
                return registerDevice(a, p);
            case "UnregisterDevice":
                if (devices.remove(String.valueOf(str(p, "DeviceToken"))) == null) {
                    throw new ApiError(2002, "This device is not registered.");
                }
                return ok();
            case "Contact":
                if (isEmpty(str(p, "Message"))) throw new ApiError(1901, "Please write a message.");
                contactMessages.add(new ContactMessage(a, str(p, "Email"), str(p, "Message"), now));
                return ok();
            default:
                throw new ApiError(101, "Unknown verb: " + verb);
        }
    }

    // ---- accounts ----

    private Token token(JsonObject p, long now) throws ApiError {
        if (str(p, "AuthToken") == null) throw new ApiError(200, "AuthToken is required.");
        Token t = tokens.get(str(p, "AuthToken"));
        if (t == null) throw new ApiError(201, "Invalid AuthToken.");
        if (t.expires < now) throw new ApiError(202, "The AuthToken has expired.");
        return t;
    }

    private JsonObject authenticate(JsonObject p, long now) throws ApiError {
        String username = str(p, "Username"), email = str(p, "Email");
        Account a = null;
        if (username != null || email != null) {
            a = username != null ? account(username) : byEmail(email);
            if (a == null || !a.password.equals(str(p, "Password"))) {
                throw new ApiError(103, "Wrong username or password.");
            }
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(a, now));
        return ok("AuthToken", token, "APIUrl", baseUrl + "api/");
    }

    private Account newAccount(String username, String password, String email) throws ApiError {
        if (isEmpty(username)) throw new ApiError(3003, "Please choose a username.");
        if (account(username) != null) throw new ApiError(3004, "This username is taken.");
        if (isEmpty(password)) throw new ApiError(3005, "Please choose a password.");
        checkEmail(email);
        Account a = new Account(username, password, email, String.valueOf(nextClientId++));
        accounts.put(username.toLowerCase(Locale.ROOT), a);
        try {
            Files.createDirectories(ftpHome(a));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return a;
    }

    private void checkEmail(String email) throws ApiError {
        if (isEmpty(email)) throw new ApiError(3000, "Please provide an email address.");
        if (!EMAIL.matcher(email).matches()) throw new ApiError(3001, "This email address is not valid.");
        if (byEmail(email) != null) throw new ApiError(3002, "This email address is already used by an account.");
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    /** Taken names and names under 6 characters get a free name of at least 6 characters. */
    private JsonObject checkUsername(JsonObject p) {
        String name = String.valueOf(str(p, "Username")).trim();
        boolean taken = account(name) != null;
        String suggested = name;
        String base = name.replaceAll("[^A-Za-z0-9]", "");
        for (int n = 1; suggested.length() < 6 || account(suggested) != null; n++) {
            String number = String.valueOf(n);
            while (base.length() + number.length() < 6) number = "0" + number;
            suggested = base + number;
        }
        return ok("UsernameTaken", taken ? 1 : 0, "SuggestedUsername", suggested);
    }

    private JsonObject recoverPassword(JsonObject p, long now) throws ApiError {
        Account a = str(p, "Email") != null ? byEmail(str(p, "Email")) : account(str(p, "Username"));
        if (a == null) throw new ApiError(3006, "No account matches this email address or username.");
        a.passwordRecoveries.add(now);
        return ok();
    }

    private JsonObject accountInfo(Account a) {
        List<Picture> mine = mine(a, x -> true);
        long online = mine.stream().filter(x -> ONLINE.equals(x.status)).count();
        long refused = mine.stream().filter(x -> REFUSED.equals(x.status)).count();
        List<Sale> sold = sales.stream().filter(s -> s.picture.owner == a).collect(Collectors.toList());
        boolean complete = !isEmpty(a.firstName) && !isEmpty(a.lastName) && !isEmpty(a.address)
                && !isEmpty(a.city) && !isEmpty(a.zipCode) && !isEmpty(a.countryId)
                && (!"224".equals(a.countryId) || !isEmpty(a.state));
        JsonElement country = data.getAsJsonObject("Countries").get(a.countryId);
        return ok("ClientId", a.clientId, "Username", a.username, "Email", a.email,
                "FirstName", a.firstName, "LastName", a.lastName, "Website", a.website, "Company", a.company,
                "Address", a.address, "City", a.city, "ZipCode", a.zipCode, "Phone", a.phone, "State", a.state,
                "CountryId", a.countryId, "Country", country == null ? "" : country.getAsString(),
                "Face", a.face == null ? null : baseUrl + "files/face/" + a.clientId
                        + extension(a.face.getFileName().toString()) + "?v=" + a.face.toFile().lastModified(),
                "Sales", sold.size(), "Uploads", online,
                "Earnings", money(sold.stream().mapToDouble(s -> s.earnings).sum()),
                "ApprovalRatio", online + refused == 0 ? 0 : Math.round(online * 10000.0 / (online + refused)) / 100.0,
                "MessageId", complete ? 0 : 7,
                "Message", complete ? "" : "Please complete your name, address, city, zip code and country so that"
                        + " we can pay your earnings.",
                "ShowBuyersAppPromo", "0", "CanRequestSuggestedInfo", "1");
    }

    private JsonObject updateAccount(Account a, JsonObject p, Part part) throws ApiError, IOException {
        String countryId = str(p, "CountryId");
        if (!isEmpty(countryId) && !data.getAsJsonObject("Countries").has(countryId)) {
            throw new ApiError(115, "Unknown country.");
        }
        String password = str(p, "Password");
        if (password != null) {
            if (!a.password.equals(str(p, "OldPassword"))) throw new ApiError(112, "The old password is not correct.");
            if (password.isEmpty()) throw new ApiError(113, "The new password cannot be empty.");
            a.password = password;
        }
        String name = str(p, "Name");
        if (name != null) {
            name = name.trim();
            int space = name.indexOf(' ');
            a.firstName = space < 0 ? name : name.substring(0, space);
            a.lastName = space < 0 ? "" : name.substring(space + 1).trim();
        }
        a.website = or(str(p, "Website"), a.website);
        a.company = or(str(p, "Company"), a.company);
        a.address = or(str(p, "Address"), a.address);
        a.city = or(str(p, "City"), a.city);
        a.zipCode = or(str(p, "ZipCode"), a.zipCode);
        a.phone = or(str(p, "Phone"), a.phone);
        a.state = or(str(p, "State"), a.state);
        a.countryId = or(countryId, a.countryId);
        if (part != null && "Face".equals(part.name)) {
            if (a.face != null) Files.deleteIfExists(a.face);
            a.face = store("faces", a.clientId + extension(part.filename), part.content);
        }
        return ok();
    }

    // ---- model releases ----

    private JsonObject modelReleases(Account a, JsonObject p) {
        List<ModelRelease> all = releases.values().stream().filter(r -> r.owner == a)
                .sorted(Comparator.comparingInt((ModelRelease r) -> r.id).reversed()).collect(Collectors.toList());
        JsonArray list = new JsonArray();
        for (ModelRelease r : page(all, p)) {
            list.add(obj("ModelReleaseId", r.id, "FirstName", r.firstName, "LastName", r.lastName, "Gender", r.gender,
                    "AgeGroup", r.ageGroup, "Ethnics", r.ethnics, "Country", r.country));
        }
        return ok("ModelReleases", list, "ModelReleasesCount", all.size());
    }

    private JsonObject uploadRelease(Account a, JsonObject p, Part part) throws ApiError, IOException {
        if (isEmpty(str(p, "FirstName")) || isEmpty(str(p, "LastName"))) {
            throw new ApiError(4901, "Please give the model's first and last name.");
        }
        String[][] lists = {{"Gender", "Genders"}, {"AgeGroup", "AgeGroups"}, {"Ethnics", "Ethnics"},
                {"Country", "Countries"}};
        for (String[] l : lists) {
            if (!data.getAsJsonObject(l[1]).has(String.valueOf(str(p, l[0])))) {
                throw new ApiError(4902, "Unknown " + l[0] + ": " + str(p, l[0]));
            }
        }
        if (part == null || !"ModelRelease".equals(part.name)) throw new ApiError(4903, "The model release file is missing.");
        int id = nextReleaseId++;
        Path file = store("releases", id + extension(part.filename), part.content);
        releases.put(id, new ModelRelease(id, a, str(p, "FirstName"), str(p, "LastName"), toInt(str(p, "Gender"), 0),
                toInt(str(p, "Country"), 0), toInt(str(p, "AgeGroup"), 0), toInt(str(p, "Ethnics"), 0), file));
        return ok("ModelReleaseId", id);
    }

    private ModelRelease release(Account a, String id) throws ApiError {
        ModelRelease r = releases.get(toInt(id, 0));
        if (r == null || r.owner != a) throw new ApiError(4904, "Model release not found.");
        return r;
    }

    private JsonObject setModelReleases(Account a, JsonObject p) throws ApiError {
        Picture x = picture(a, p);
        JsonObject answers = new JsonObject();
        x.modelReleaseIds.clear();
        for (String id : list(p, "ModelReleaseIds")) {
            ModelRelease r = releases.get(toInt(id, 0));
            if (r != null && r.owner == a) {
                x.modelReleaseIds.add(r.id);
                answers.addProperty(id, "Model release attached.");
            } else {
                answers.addProperty(id, "Model release not found.");
            }
        }
        return ok("ModelReleases", answers);
    }

    // ---- pictures ----

    private List<Picture> mine(Account a, Predicate<Picture> filter) {
        return pictures.values().stream().filter(x -> x.owner == a && filter.test(x)).collect(Collectors.toList());
    }

    /** Newest upload first, or oldest first for OrderBy=OldestUploads. */
    private JsonObject pictureList(Account a, JsonObject p, String key, String countKey, Predicate<Picture> filter) {
        List<Picture> all = mine(a, filter);
        all.sort(Comparator.comparingInt(x -> x.id));
        if (!"OldestUploads".equals(str(p, "OrderBy"))) Collections.reverse(all);
        JsonArray list = new JsonArray();
        for (Picture x : page(all, p)) {
            list.add(pictureJson(x));
        }
        return ok(key, list, countKey, all.size());
    }

    private Picture picture(Account a, JsonObject p) throws ApiError {
        Picture x = pictures.get(toInt(str(p, "ImageId"), 0));
        if (x == null || x.owner != a) throw new ApiError(1604, "Image not found.");
        return x;
    }

    private JsonObject pictureJson(Picture x) {
        JsonObject o = obj("ImageId", x.id, "FileName", x.fileName, "PreviewUrl", fileUrl("preview", x),
                "ThumbnailUrl", fileUrl("thumb", x), "Title", x.title, "Description", x.description,
                "Keywords", x.keywords, "Status", x.status, "CanBeCanceled", PENDING.equals(x.status) ? 1 : 0,
                "CanBeResubmitted", REFUSED.equals(x.status) ? 1 : 0, "Reason", REFUSED.equals(x.status) ? x.reason : null,
                "KeymasterComments", x.keymaster ? x.keymasterComments : null);
        if (x.suggestion != null) {
            put(o, "SuggestedKeywords", x.suggestion.keywords);
            put(o, "SuggestedCategories", categoriesJson(x.suggestion.categoryIds));
        }
        if (x.importImage != null) {
            put(o, "Import", importJson(x.importImage));
        }
        return o;
    }

    private String fileUrl(String kind, Picture x) {
        return baseUrl + "files/" + kind + "/" + x.id + extension(x.file.getFileName().toString());
    }

    private JsonObject deletePicture(Picture x) throws ApiError {
        if (ONLINE.equals(x.status)) throw new ApiError(1607, "An online image cannot be deleted here.");
        pictures.remove(x.id);
        if (x.importImage != null) {
            x.importImage.picture = null;
            x.importImage.previouslyImported = true;
            x.importImage.submitted = false;
        }
        return ok();
    }

    /** Fills in the texts; an unfinished or refused picture goes in review, an online one is edited. */
    private JsonObject updateFileInfo(Picture x, JsonObject p, long now) throws ApiError {
        String license = str(p, "License");
        if (license != null && !license.equals("RF") && !license.equals("Editorial")) {
            throw new ApiError(1702, "Unknown license: " + license);
        }
        String title = or(str(p, "Title"), x.title);
        String description = or(str(p, "Description"), x.description);
        String keywords = or(str(p, "Keywords"), x.keywords);
        if (isEmpty(title)) throw new ApiError(1703, "Please give the image a title.");
        if (isEmpty(description)) throw new ApiError(1704, "Please give the image a description.");
        if (isEmpty(keywords)) throw new ApiError(1705, "Please give the image some keywords.");
        if (reviewClosed && (UNFINISHED.equals(x.status) || REFUSED.equals(x.status))) {
            throw new ApiError(1710, "Review is closed for maintenance; please try again later.", "IsRetriable", "1");
        }
        x.title = title;
        x.description = description;
        x.keywords = keywords;
        x.license = or(license, x.license);
        if (str(p, "Keymaster") != null) {
            x.keymaster = "1".equals(str(p, "Keymaster"));
            x.keymasterComments = x.keymaster ? str(p, "KeymasterComments") : null;
        }
        if (p.has("ExtendedLicenses") && p.get("ExtendedLicenses").isJsonObject()) {
            x.extendedLicenses = p.getAsJsonObject("ExtendedLicenses");
        }
        if (UNFINISHED.equals(x.status) || REFUSED.equals(x.status)) {
            x.status = PENDING;
            x.reason = null;
            x.statusChanged = now;
        }
        return ok();
    }

    /** Categories stay as they are once the picture has sold. */
    private boolean canEditCategories(Picture x) {
        return sales.stream().noneMatch(s -> s.picture == x);
    }

    private JsonObject setCategories(Picture x, JsonObject p) throws ApiError {
        List<String> ids = list(p, "CategoryIds");
        for (String id : ids) {
            if (!categories.containsKey(id)) throw new ApiError(1801, "Unknown category: " + id);
        }
        if (!canEditCategories(x)) throw new ApiError(1802, "The categories of a sold image cannot be changed.");
        x.categoryIds.clear();
        x.categoryIds.addAll(ids);
        return ok();
    }

    private JsonArray categoriesJson(List<String> ids) {
        JsonArray list = new JsonArray();
        for (String id : ids) {
            if (categories.containsKey(id)) list.add(categories.get(id));
        }
        return list;
    }

    /** 100 when no other file's title has any of the title's words, 0 when all of them are used elsewhere. */
    private JsonObject titleOriginality(JsonObject p) {
        int imageId = toInt(str(p, "ImageId"), 0);
        Set<String> words = words(str(p, "Title"));
        Set<String> used = new LinkedHashSet<>();
        for (Picture x : pictures.values()) {
            if (x.id != imageId) used.addAll(words(x.title));
        }
        long unique = words.stream().filter(w -> !used.contains(w)).count();
        return ok("Title", str(p, "Title"), "ImageId", imageId,
                "Originality", words.isEmpty() ? 0 : Math.round(unique * 100.0 / words.size()));
    }

    /** Keywords from the picture's title, description and file name; categories whose names match them. */
    private JsonObject suggest(Account a, JsonObject p, Part part) throws ApiError {
        Picture x = null;
        String text;
        if (part != null && "Image".equals(part.name)) {
            text = baseName(part.filename);
        } else {
            x = picture(a, p);
            String name = x.fileName == null ? "" : x.fileName;
            Matcher m = MOBILE_UPLOAD.matcher(name);
            text = or(x.title, "") + " " + or(x.description, "") + " " + baseName(m.matches() ? m.group(1) : name);
        }
        Set<String> keywords = words(text);
        List<String> ids = new ArrayList<>();
        for (JsonObject c : categories.values()) {
            for (String w : words(c.get("CategoryName").getAsString())) {
                for (String k : keywords) {
                    if (singular(w).equals(singular(k)) && !ids.contains(c.get("CategoryId").getAsString())) {
                        ids.add(c.get("CategoryId").getAsString());
                    }
                }
            }
        }
        Suggestion s = new Suggestion(nextTicket++, a, String.join(", ", keywords), ids);
        tickets.put(s.ticket, s);
        if (x != null) x.suggestion = s;
        return ok("TicketId", s.ticket);
    }

    /** Makes the picture of an FTP upload when first asked for it; FileSize in KB of the real file. */
    private JsonObject uploadedFileInfo(Account a, String name, long now) throws ApiError, IOException {
        if (isEmpty(name) || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new ApiError(1602, "File not found.", "FileName", name);
        }
        if (uploading.getOrDefault(a.clientId + "/" + name, 0) > 0) {
            throw new ApiError(1601, "The file is still being uploaded.", "FileName", name);
        }
        Path file = ftpHome(a).resolve(name);
        Picture x = mine(a, y -> name.equals(y.fileName)).stream().findFirst().orElse(null);
        if (x == null) {
            if (!Files.isRegularFile(file)) throw new ApiError(1602, "File not found.", "FileName", name);
            x = new Picture(nextImageId++, a, name, file, now);
            pictures.put(x.id, x);
            for (ImportImage i : allImports(a)) {
                if (name.equals(i.fileName) && i.picture == null) link(i, x);
            }
        }
        long bytes = Files.isRegularFile(x.file) ? Files.size(x.file) : 0;
        return ok("FileName", name, "ImageId", x.id, "FileSize", Math.round(bytes / 1024.0));
    }

    // ---- community, earnings, online files ----

    private JsonObject communityStats(long now) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long monthStart = c.getTimeInMillis();
        List<Picture> online = pictures.values().stream().filter(x -> ONLINE.equals(x.status)).collect(Collectors.toList());
        Set<Account> usersOnline = new HashSet<>();
        int guests = 0;
        for (Token t : tokens.values()) {
            if (now - t.lastUsed > ONLINE_WINDOW) continue;
            if (t.account == null) guests++;
            else usersOnline.add(t.account);
        }
        return ok("PendingImages", pictures.values().stream().filter(x -> PENDING.equals(x.status)).count(),
                "TotalFiles", online.size(),
                "MonthlyImages", online.stream().filter(x -> x.statusChanged >= monthStart).count(),
                "TotalUsers", accounts.size(),
                "Photographers", online.stream().map(x -> x.owner).distinct().count(),
                "UsersOnline", usersOnline.size(), "GuestsOnline", guests,
                "Collections", 0, "BoardThreads", 0, "BoardPosts", 0);
    }

    /** The user's sales, newest first; with ImageId the history of that image without paging. */
    private JsonObject earnings(Account a, JsonObject p) {
        String imageId = str(p, "ImageId");
        List<Sale> all = new ArrayList<>();
        for (Sale s : sales) {
            if (s.picture.owner == a && str(p, "VideoId") == null
                    && (imageId == null || String.valueOf(s.picture.id).equals(imageId))) {
                all.add(0, s);
            }
        }
        JsonArray list = new JsonArray();
        for (Sale s : imageId == null ? page(all, p) : all) {
            int[] size = size(s.picture);
            list.add(obj("Type", "Image", "ImageId", String.valueOf(s.picture.id), "Title", or(s.picture.title, ""),
                    "Date", date(s.date), "Resolution", size[0] + "x" + size[1], "License", s.license,
                    "Price", money(s.price), "Earnings", money(s.earnings), "DownloadedKeywords", s.downloadedKeywords,
                    "PreviewUrl", fileUrl("preview", s.picture), "ThumbnailUrl", fileUrl("thumb", s.picture),
                    "Width", size[0], "Height", size[1]));
        }
        return ok("Earnings", list, "EarningsCount", String.valueOf(all.size()),
                "EarningsTotal", money(all.stream().mapToDouble(s -> s.earnings).sum()));
    }

    /** An object of the online files keyed by ImageId, most recently approved first. */
    private JsonObject onlineFiles(Account a, JsonObject p) {
        List<Picture> all = mine(a, x -> ONLINE.equals(x.status));
        all.sort(Comparator.comparingLong((Picture x) -> x.statusChanged).thenComparingInt(x -> x.id).reversed());
        JsonObject files = new JsonObject();
        for (Picture x : page(all, p)) {
            List<Sale> sold = sales.stream().filter(s -> s.picture == x).collect(Collectors.toList());
            int[] size = size(x);
            files.add(String.valueOf(x.id), obj("Type", "Image", "ImageId", String.valueOf(x.id), "Title", x.title,
                    "Date", date(x.statusChanged), "License", x.license,
                    "Earnings", money(sold.stream().mapToDouble(s -> s.earnings).sum()),
                    "Downloads", String.valueOf(sold.size()), "ThumbnailUrl", fileUrl("thumb", x),
                    "PreviewUrl", fileUrl("preview", x), "Width", size[0], "Height", size[1]));
        }
        return ok("OnlineFiles", files, "OnlineFilesCount", all.size());
    }

    private JsonObject onlineFile(Account a, JsonObject p) throws ApiError {
        Picture x = picture(a, p);
        if (!ONLINE.equals(x.status)) throw new ApiError(1604, "Image not found.");
        return ok("Type", "Image", "ImageId", x.id, "Title", x.title, "Description", x.description,
                "Keywords", x.keywords, "PreviewUrl", fileUrl("preview", x), "DetailUrl", baseUrl + "photos/" + x.id);
    }

    // ---- imports ----

    private List<ImportImage> allImports(Account a) {
        List<ImportImage> all = new ArrayList<>();
        for (String site : SITES) {
            all.addAll(importLists.getOrDefault(a.clientId + "/" + site, List.of()));
        }
        return all;
    }

    private List<ImportImage> importList(Account a, String site) throws ApiError {
        if (!SITES.contains(site)) throw new ApiError(5100, "Unknown import site.");
        List<ImportImage> list = importLists.get(a.clientId + "/" + site);
        if (list == null) throw new ApiError(5101, "The site is not connected to your account.");
        return list;
    }

    private ImportImage importEntry(Account a, JsonObject p) throws ApiError {
        for (ImportImage i : importList(a, str(p, "Site"))) {
            if (!i.older && i.siteId.equals(str(p, "SiteId"))) return i;
        }
        throw new ApiError(5404, "Import image not found.", "Site", str(p, "Site"), "SiteId", str(p, "SiteId"));
    }

    private JsonObject importStatus(Account a, JsonObject p) throws ApiError {
        if (!SITES.contains(str(p, "Site"))) throw new ApiError(5100, "Unknown import site.");
        List<ImportImage> list = importLists.get(a.clientId + "/" + str(p, "Site"));
        if (list == null) {
            return ok("ImportStatus", "NotAuthenticated", "ImagesCount", 0, "MaxImportId", 0, "CanAutoImport", 0,
                    "HasOlder", 0);
        }
        List<ImportImage> visible = list.stream().filter(i -> !i.older).collect(Collectors.toList());
        return ok("ImportStatus", "Imported", "ImagesCount", visible.size(),
                "MaxImportId", visible.stream().mapToInt(i -> i.importId).max().orElse(0), "CanAutoImport", 1,
                "HasOlder", visible.size() < list.size() ? 1 : 0);
    }

    /** Newest first; MinImportId/MaxImportId bound the ids, Status matches the Import status in any case. */
    private JsonObject importImages(Account a, JsonObject p) throws ApiError {
        int min = toInt(str(p, "MinImportId"), 0), max = toInt(str(p, "MaxImportId"), Integer.MAX_VALUE);
        String status = str(p, "Status");
        List<ImportImage> all = new ArrayList<>();
        for (ImportImage i : importList(a, str(p, "Site"))) {
            if (!i.older && i.importId >= min && i.importId <= max
                    && (status == null || status.equalsIgnoreCase(importStatus(i)))) {
                all.add(0, i);
            }
        }
        JsonArray list = new JsonArray();
        for (ImportImage i : page(all, p)) {
            if (i.picture != null) {
                list.add(pictureJson(i.picture));
            } else {
                String url = baseUrl + "files/import/" + i.importId + extension(i.file.getFileName().toString());
                list.add(obj("Title", captionTitle(i.caption), "Description", captionText(i.caption),
                        "Keywords", hashtags(i.caption), "PreviewUrl", url, "ThumbnailUrl", url, "Import", importJson(i)));
            }
        }
        long valid = all.stream().filter(i -> "New".equals(importStatus(i))).count();
        return ok("Images", list, "ImagesCount", all.size(), "ValidCount", valid, "CanSelectAll", valid > 0 ? 1 : 0);
    }

    private JsonObject importImage(Account a, JsonObject p, long now) throws ApiError {
        ImportImage i = importEntry(a, p);
        if (i.invalidReason != 0) throw new ApiError(5403, "This image cannot be imported.");
        if (i.picture == null) {
            Picture x = new Picture(nextImageId++, a, null, i.file, now);
            pictures.put(x.id, x);
            link(i, x);
        }
        return ok();
    }

    private JsonObject importImageInfo(Account a, JsonObject p) throws ApiError, IOException {
        ImportImage i = importEntry(a, p);
        if (i.picture == null) {
            throw new ApiError(5404, "The image has not been imported.", "Site", i.site, "SiteId", i.siteId);
        }
        return ok("Site", i.site, "SiteId", i.siteId, "ImageId", i.picture.id,
                "FileSize", Math.round(Files.size(i.picture.file) / 1024.0));
    }

    private JsonObject setImportFileName(Account a, JsonObject p) throws ApiError {
        ImportImage i = importEntry(a, p);
        i.fileName = str(p, "FileName");
        Picture x = mine(a, y -> y.fileName != null && y.fileName.equals(i.fileName)).stream().findFirst().orElse(null);
        if (x != null && i.picture == null) link(i, x);
        return ok();
    }

    /** Takes an imported picture that is not in review yet off the account; the image stays on the list. */
    private JsonObject cancelImport(Account a, JsonObject p) throws ApiError {
        ImportImage i = importEntry(a, p);
        if (i.picture != null) {
            if (!UNFINISHED.equals(i.picture.status)) throw new ApiError(5406, "The image is already submitted.");
            deletePicture(i.picture);
        }
        return ok();
    }

    private void link(ImportImage i, Picture x) {
        i.picture = x;
        x.importImage = i;
        if (isEmpty(x.title)) x.title = emptyToNull(captionTitle(i.caption));
        if (isEmpty(x.description)) x.description = emptyToNull(captionText(i.caption));
        if (isEmpty(x.keywords)) x.keywords = emptyToNull(hashtags(i.caption));
    }

    private String importStatus(ImportImage i) {
        if (i.picture == null) return i.invalidReason != 0 ? "Invalid" : "New";
        switch (i.picture.status) {
            case UNFINISHED:
                return "Imported";
            default:
                return i.picture.status;
        }
    }

    private boolean canBeSubmitted(ImportImage i) {
        if (i.picture != null) {
            return !isEmpty(i.picture.title) && !isEmpty(i.picture.description) && !isEmpty(i.picture.keywords);
        }
        return i.invalidReason == 0 && !captionTitle(i.caption).isEmpty() && !hashtags(i.caption).isEmpty();
    }

    private JsonObject importJson(ImportImage i) {
        return obj("Site", i.site, "SiteId", i.siteId, "Status", importStatus(i), "Date", date(i.date),
                "CanBeSubmitted", canBeSubmitted(i) ? 1 : 0, "PreviouslyImported", i.previouslyImported ? 1 : 0,
                "Submitted", i.submitted ? 1 : 0, "InvalidReason", i.invalidReason,
                "License", i.picture == null ? "RF" : i.picture.license);
    }

    /** 0 valid, 1 not RGB, 2 too small, 3 cannot be opened, 4 not a JPEG (the app's ImageValidationState). */
    private static int validateImport(Path file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) return 3;
            ImageReader r = readers.next();
            r.setInput(in);
            if (!"jpeg".equalsIgnoreCase(r.getFormatName())) return 4;
            if (r.getImageTypes(0).next().getColorModel().getColorSpace().getType() != ColorSpace.TYPE_RGB) return 1;
            return (long) r.getWidth(0) * r.getHeight(0) < MIN_IMPORT_PIXELS ? 2 : 0;
        } catch (IOException | RuntimeException e) {
            return 3;
        }
    }

    private static String captionText(String caption) {
        return caption == null ? "" : HASHTAG.matcher(caption).replaceAll("").replaceAll("\\s+", " ").trim();
    }

    /** The caption's first sentence, at most 100 characters. */
    private static String captionTitle(String caption) {
        String text = captionText(caption);
        Matcher m = Pattern.compile("^[^.!?]*").matcher(text);
        String title = m.find() ? m.group().trim() : text;
        return title.length() > 100 ? title.substring(0, 100).trim() : title;
    }

    private static String hashtags(String caption) {
        Set<String> tags = new LinkedHashSet<>();
        Matcher m = HASHTAG.matcher(caption == null ? "" : caption);
        while (m.find()) tags.add(m.group(1).toLowerCase(Locale.ROOT));
        return String.join(", ", tags);
    }

    // ---- devices ----

    private JsonObject registerDevice(Account a, JsonObject p) throws ApiError {
        String deviceToken = str(p, "DeviceToken");
        if (isEmpty(deviceToken)) throw new ApiError(2001, "DeviceToken is required.");
        Map<String, String> fields = new LinkedHashMap<>();
        for (String key : p.keySet()) {
            if (!key.equals("Verb") && !key.equals("AuthToken")) fields.put(key, str(p, key));
        }
        devices.put(deviceToken, new DeviceRegistration(a, fields));
        return ok();
    }

    // ---- helpers ----

    private Path store(String folder, String name, byte[] content) throws IOException {
        Path file = root.resolve(folder).resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return file;
    }

    /** Width and height of the picture's image, 0x0 when it cannot be read. */
    private static int[] size(Picture x) {
        if (x.size == null) {
            x.size = new int[]{0, 0};
            try (ImageInputStream in = ImageIO.createImageInputStream(x.file.toFile())) {
                Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
                if (readers != null && readers.hasNext()) {
                    ImageReader r = readers.next();
                    r.setInput(in);
                    x.size = new int[]{r.getWidth(0), r.getHeight(0)};
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return x.size;
    }

    /** Distinct lower-case words of three or more letters, in order, without common filler words. */
    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        if (text == null) return words;
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
            if (w.length() >= 3 && !STOP_WORDS.contains(w)) words.add(w);
        }
        return words;
    }

    private static String singular(String word) {
        return word.endsWith("s") ? word.substring(0, word.length() - 1) : word;
    }

    private static String baseName(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** ".jpg" for "a.jpg", "" without an extension. */
    static String extension(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot).toLowerCase(Locale.ROOT) : "";
    }

    private static <T> List<T> page(List<T> all, JsonObject p) {
        int size = toInt(str(p, "PageSize"), 0);
        if (size <= 0) return all;
        int from = Math.min(all.size(), (Math.max(1, toInt(str(p, "Page"), 1)) - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    static String date(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(millis);
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The values of an array param; a single value counts as a one-element list. */
    private static List<String> list(JsonObject o, String key) {
        List<String> values = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) values.add(v.isJsonNull() ? "" : v.getAsString());
        } else if (str(o, key) != null) {
            values.add(str(o, key));
        }
        return values;
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String or(String value, String fallback) {
        return value != null ? value : fallback;
    }

    private static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    private static JsonObject ok(Object... keysAndValues) {
        return putAll(obj("Status", "Success"), keysAndValues);
    }

    /** An object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... keysAndValues) {
        return putAll(new JsonObject(), keysAndValues);
    }

    private static JsonObject putAll(JsonObject o, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static void put(JsonObject o, String key, Object value) {
        if (value == null) return;
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, value.toString());
    }
}
