/*
 * Builds a model release PDF by reading an HTML template from the app assets and filling it
 * through Mustache with data from the person, the app database and signature images in the cache
 * directory. It then loads the HTML into a WebView and prints the rendered page to an A4 PDF. The
 * caller must set the WebView, and optionally the Callbacks, before calling generatePdf. That
 * method only starts the load: onPageFinished starts the print, and the print callbacks report
 * success or failure to the listener. The PDF is written to the cache directory under the name
 * that PdfCreator builds from the person's name.
 */
package com.quarolin.lite.pdf;

import android.content.Context;
import android.content.res.AssetManager;
import android.print.HtmlPdfPrint;
import android.print.PrintAttributes;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarolin.lite.App;
import com.quarolin.lite.entity.ModelInfo;
import com.quarolin.lite.entity.Person;
import com.quarolin.lite.utils.FileUtils;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HtmlPdfCreator
 * public class Model Release PDF generator using WebView
 */
public class HtmlPdfCreator extends PdfCreator {

    /**
     * Must be set through setWebView before generatePdf; while it is null, generatePdf returns at
     * once and no listener hears anything.
     */
    private WebView webView;
    /**
     * Optional listener; when null, both success and failure are dropped without notice.
     */
    private Callbacks callbacks;

    public HtmlPdfCreator(Context context, Person person, boolean signaturesGenerated) {
        super(context, person, signaturesGenerated);
    }

    /**
     * Returns null on every path, because the page loads and prints asynchronously; the result
     * comes only through Callbacks, and the file's location comes from getOutputPdfFile.
     */
    public File generatePdf() {

        if (this.webView == null) {
            return null;
        }

        // Passing true also clears disk files, so images that are rewritten at the same cache
        // paths, such as the signature PNGs, are read again rather than served from the cache.
        this.webView.clearCache(true);

        // The client is installed before loadDataWithBaseURL so that onPageFinished for this load
        // starts the print; a page that never finishes loading is never printed.
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                doPrintToFile();
                webView.clearCache(true);
            }
        });

        try {
            String html = this.getHtmlContent("model_release_print_tpl.html");
            String output = this.fillTemplate(html);
            // Loading is asynchronous, so this call returns before the page is rendered.
            this.webView.loadDataWithBaseURL(null, output, "text/html", "UTF-8", null);
        } catch (IOException e) {
            e.printStackTrace();
            this.onError();
        }

        return null;
    }

    private void onFinish() {
        if (this.callbacks != null) {
            this.callbacks.onFinish(null);
        }
    }

    private void onError() {
        if (this.callbacks != null) {
            this.callbacks.onError();
        }
    }

    /**
     * Keys match the template's tags. Boolean values and false open or skip Mustache sections, and
     * lists from splitChars let the template emit one character per box.
     */
    private String fillTemplate(String html) {

        Template tpl = Mustache.compiler().compile(html);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("is_minor", this.person.isMinor());
        data.put("is_adult", !this.person.isMinor());
        data.put("parent_full_name", this.person.getParent().getFirstName() + " " + this.person.getParent().getLastName());
        data.put("model_full_name", this.person.getFirstName() + " " + this.person.getLastName());
        data.put("photographer_full_name", this.person.getPhotographer().getFirstName() + " " + this.person.getPhotographer().getLastName());
        data.put("model_image", FileUtils.getImageUrl(this.person.getPhotoIdPath()));

        // is_male and is_female both come from the gender record's server id, so any id other than
        // these two leaves both false.
        ModelInfo gender = App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.GENDER, this.person.getGender());
        data.put("is_male", gender.getServerId() == 0);
        data.put("is_female", gender.getServerId() == 1);

        // Only positions 1 to 6 of the ethnicity list are compared with the person's value, so the
        // list needs at least seven entries or get throws IndexOutOfBoundsException. Each flag
        // becomes the string "x" or a space, so the template prints a mark in a box instead of
        // using a section.
        List<ModelInfo> ethnicities = new ArrayList<>();
        ethnicities.addAll(App.getInstance().getDatabase().getModelsInfo(ModelInfo.Type.ETHNIC));
        boolean isAsian = this.person.getEthnics() == ethnicities.get(1).getServerId();
        boolean isBlack = this.person.getEthnics() == ethnicities.get(2).getServerId();
        boolean isWhite = this.person.getEthnics() == ethnicities.get(3).getServerId();
        boolean isHispanic = this.person.getEthnics() == ethnicities.get(4).getServerId();
        boolean isMultiRacial = this.person.getEthnics() == ethnicities.get(5).getServerId();
        boolean isOther = this.person.getEthnics() == ethnicities.get(6).getServerId();
        data.put("is_asian", isAsian ? "x" : " ");
        data.put("is_black", isBlack ? "x" : " ");
        data.put("is_white", isWhite ? "x" : " ");
        data.put("is_hispanic", isHispanic ? "x" : " ");
        data.put("is_multi_racial", isMultiRacial ? "x" : " ");
        data.put("is_other", isOther ? "x" : " ");

        // splitChars turns the birthday string into single characters; for example, "0315" becomes
        // ["0", "3", "1", "5"].
        data.put("birth_date", this.splitChars(this.person.getBirthday()));

        String cacheDir = this.context.getCacheDir().getAbsolutePath();
        String modelSignatureFile = cacheDir + "/signature_model.png";
        String parentSignatureFile = cacheDir + "/signature_parent.png";

        // For a minor the main signature is the parent's image; otherwise it is the model's. When
        // signatures were not generated, the value is false, so the template skips that section.
        Object signatureImg = this.isSignaturesGenerated ? FileUtils.getImageUrl(this.person.isMinor() ? parentSignatureFile : modelSignatureFile) : false;
        data.put("signature", signatureImg);
        Object parentSignatureImg = (this.isSignaturesGenerated && this.person.isMinor()) ? FileUtils.getImageUrl(parentSignatureFile) : false;
        data.put("parent_signature", parentSignatureImg);

        // For minors the title, address, phone and email come from the parent, while zip and town
        // always come from the person.
        data.put("title", this.person.isMinor() ? "PARENT'S/GUARDIAN'S" : "MODEL'S");
        data.put("addr", this.person.isMinor() ? this.person.getParent().getStreetAddress() : this.person.getStreetAddress());
        data.put("zip", this.person.getZipCode());
        data.put("parent_phone", this.splitChars(this.person.isMinor() ? this.person.getParent().getPhone() : this.person.getPhone()));
        data.put("town", this.person.getCity());
        data.put("email", this.person.isMinor() ? this.person.getParent().getEmail() : this.person.getEmail());
        data.put("country", App.getInstance().getDatabase().getModelInfo(ModelInfo.Type.COUNTRY, this.person.getCountry()).getValue());

        Calendar calendar = Calendar.getInstance();
        // The pattern has no separators, so the current date gives eight digits, month then day
        // then year, which splitChars turns into eight single-character entries.
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
        String currentDate = sdf.format(calendar.getTime());
        data.put("date", this.splitChars(currentDate));

        data.put("photographer_full_name", this.person.getPhotographer().getFirstName() + " " + this.person.getPhotographer().getLastName());
        // The photographer's signature file is named after the client id from preferences, unlike
        // the fixed names used for the other signatures.
        String photographerSignatureFile = cacheDir + "/signature_" + App.getInstance().getPreferences().getClientId() + ".png";
        Object photographerSignatureImg = this.isSignaturesGenerated ? FileUtils.getImageUrl(photographerSignatureFile) : false;
        data.put("photographer_signature", photographerSignatureImg);

        data.put("witness_full_name", this.person.getWitness().getFirstName() + " " + this.person.getWitness().getLastName());
        String witnessSignatureFile = cacheDir + "/signature_witness.png";
        Object witnessSignatureImg = this.isSignaturesGenerated ? FileUtils.getImageUrl(witnessSignatureFile) : false;
        data.put("witness_signature", witnessSignatureImg);
        data.put("app_version", "v" + App.getInstance().getAppVersion());

        // A slash-separated form of the date, next to the per-character "date" entry above.
        data.put("current_date", this.getCurrentDate());

        return tpl.execute(data);
    }

    private void printToFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    doPrintToFile();
                } catch (InterruptedException e) {
                }
            }
        }).start();
    }

    /**
     * Prints the WebView's current page at A4 size and 600 by 600 dpi with no margins into the
     * cache-directory file. The returned File is built from the same directory and name without
     * waiting for the print result.
     */
    private File doPrintToFile() {
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        HtmlPdfPrint printPdf = new HtmlPdfPrint(attributes, this.context);
        printPdf.print(
                this.webView.createPrintDocumentAdapter(),
                this.getOutputDir(),
                this.getOutputFilename(),
                new HtmlPdfPrint.Callbacks() {
                    @Override
                    public void onFinished() {
                        // onFinish receives null rather than the file; listeners find the PDF
                        // through getOutputPdfFile or getFileLocation.
                        if (callbacks != null) {
                            callbacks.onFinish(null);
                        }
                    }

                    @Override
                    public void onError() {
                        if (callbacks != null) {
                            callbacks.onError();
                        }
                    }
                });

        return new File(this.getOutputDir(), this.getOutputFilename());
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Lines are appended without their line breaks, so the template reaches Mustache as one line;
     * for example, "a" and "b" on two lines become "ab".
     */
    private String getHtmlContent(String html) throws IOException {
        AssetManager am = this.context.getAssets();
        InputStream is = am.open(html);

        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();

        return sb.toString();
    }

    /**
     * Splits by UTF-16 char, one entry per char; an empty string gives an empty list.
     */
    private List<String> splitChars(String str) {

        List<String> chars = new ArrayList<String>();
        for (int i = 0; i < str.length(); i = i + 1) {
            chars.add(str.substring(i, i + 1));
        }

        return chars;
    }

    public Callbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    private String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return sdf.format(new Date());
    }

    /**
     * Listener for the asynchronous PDF outcome; this class always passes null to onFinish.
     */
    public interface Callbacks {
        void onFinish(File file);

        void onError();
    }
}
