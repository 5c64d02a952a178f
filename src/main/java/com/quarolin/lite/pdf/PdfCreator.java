package com.quarolin.lite.pdf;

import android.content.Context;

import com.quarolin.lite.entity.Person;

import java.io.File;

/**
 * PdfCreator
 * abstract class for Model Release PDF generators
 *
 */
public abstract class PdfCreator {

    protected Context context;
    protected Person person;
    protected boolean isSignaturesGenerated;

    public abstract File generatePdf();

    /**
     * signaturesGenerated is stored as isSignaturesGenerated. When it is false, the signature
     * images are left out of the template.
     */
    public PdfCreator(Context context, Person person, boolean signaturesGenerated) {
        this.context = context;
        this.person = person;
        this.isSignaturesGenerated = signaturesGenerated;
    }

    /**
     * The path is fixed by the person's names, whether or not the PDF exists yet.
     */
    public String getFileLocation() {
        File file = this.getOutputPdfFile();
        return file.getAbsolutePath();
    }

    public File getOutputDir() {
        return new File(this.context.getCacheDir().getAbsolutePath());
    }

    public String getOutputFilename() {
        // Path separators in names are replaced with underscores. Two people with the same first
        // and last name share one file, and the second overwrites the first.
        return "mr_" + safeName(this.person.getFirstName()) + "_" + safeName(this.person.getLastName()) + ".pdf";
    }

    private static String safeName(String name) {
        return String.valueOf(name).replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    public File getOutputPdfFile() {
        return new File(this.getOutputDir(), this.getOutputFilename());
    }
}
