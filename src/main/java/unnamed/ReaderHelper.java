/*
 * Loads a book for the reader and answers its layout, search and settings queries. The constructor
 * decides the format once. A plain file is opened as a PDF and only its page count is kept. A
 * folder is read as an unpacked EPUB, from container.xml to the package document to each spine
 * file, filling spine, texts and tocItems at matching indexes. Later calls estimate chapter page
 * counts from text length and text size, and keep reading positions and settings in the "reader"
 * shared preferences.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderHelper {

    public Book book;
    public File pdfFile;
    public String title, subtitle;
    /**
     * dualPage is set for PDFs and for EPUBs whose layout is pre-paginated. rightToLeft comes from
     * the spine's page-progression-direction.
     */
    public boolean dualPage, rightToLeft, scrollMode;
    public int textSize, pdfPageCount;
    public ArrayList<File> spine = new ArrayList<>();
    public ArrayList<String> texts = new ArrayList<>();
    public ArrayList<TocItem> tocItems = new ArrayList<>();

    public ReaderHelper(Activity activity, Book book, Account user) throws Exception {
        this.book = book;
        title = book.getTitle();
        subtitle = book.getAuthor();
        textSize = getTextSize(activity);
        scrollMode = prefs(activity).getBoolean("scroll_mode", false);

        File folder = book.getFile();
        if (folder.isFile()) {
            pdfFile = folder;
            dualPage = true;
            PdfRenderer renderer = openPdf();
            pdfPageCount = renderer.getPageCount();
            renderer.close();
            return;
        }

        XmlPullParser parser = parser(new File(folder, "META-INF/container.xml"));
        // Stops at the first event named rootfile, which is its start tag. Its full-path attribute
        // locates the package document relative to the book folder.
        while (parser.next() != XmlPullParser.END_DOCUMENT && !"rootfile".equals(parser.getName())) {
        }
        File opf = new File(folder, parser.getAttributeValue(null, "full-path"));

        HashMap<String, String> manifest = new HashMap<>();
        ArrayList<String> order = new ArrayList<>();
        parser = parser(opf);
        // Namespace processing is on, so getName gives local names and dc:title and dc:creator
        // match title and creator. A later matching element overwrites an earlier one.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("title")) {
                title = parser.nextText().trim();
            } else if (name.equals("creator")) {
                subtitle = parser.nextText().trim();
            } else if (name.equals("meta") && "rendition:layout".equals(parser.getAttributeValue(null, "property"))) {
                dualPage = parser.nextText().trim().equals("pre-paginated");
            } else if (name.equals("item")) {
                manifest.put(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "href"));
            } else if (name.equals("spine")) {
                rightToLeft = "rtl".equals(parser.getAttributeValue(null, "page-progression-direction"));
            } else if (name.equals("itemref")) {
                order.add(parser.getAttributeValue(null, "idref"));
            }
        }

        Pattern titlePattern = Pattern.compile("(?s)<title[^>]*>(.*?)</title>");
        for (int i = 0; i < order.size(); i++) {
            // Chapters follow the itemref order, and each href is resolved against the package
            // document's folder.
            File page = new File(opf.getParentFile(), manifest.get(order.get(i)));
            String html = read(page);
            Matcher matcher = titlePattern.matcher(html);
            spine.add(page);
            // Builds plain text for search and page estimates. It drops everything through the
            // body start tag, turns tags and entities into spaces and collapses whitespace. For
            // example, <body><p>Hi&amp; you</p></body> becomes "Hi you".
            texts.add(html.replaceAll("(?s)^.*?<body[^>]*>", "").replaceAll("<[^>]*>", " ")
                    .replaceAll("&[#\\w]+;", " ").replaceAll("\\s+", " ").trim());
            // The contents label is the chapter's first <title> text, or its file name when it has
            // none.
            tocItems.add(new TocItem(page, matcher.find() ? matcher.group(1).trim() : page.getName()));
        }
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("reader", Context.MODE_PRIVATE);
    }

    public static String read(File file) throws IOException {
        // Reads the whole file into a buffer of the file's length and decodes it as UTF-8.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, "UTF-8");
    }

    public static XmlPullParser parser(File file) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(read(file)));
        return parser;
    }

    public PdfRenderer openPdf() throws IOException {
        return new PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    public Bitmap getPdfPage(int index) throws IOException {
        // A fresh renderer is opened on each call and closed before returning, so none is held
        // between calls.
        PdfRenderer renderer = openPdf();
        PdfRenderer.Page page = renderer.openPage(index);
        // Renders at twice the page's point size, so a 612×792 page becomes a 1224×1584 bitmap.
        // The bitmap is filled white first, so areas the page leaves unpainted are not
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();
        renderer.close();
        return bitmap;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isDualPage() {
        return dualPage;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }

    public boolean isScrollMode() {
        return scrollMode;
    }

    public int getPageCount() {
        // For PDFs this counts PDF pages. For EPUBs it counts spine chapters, not the estimated
        // text pages that getChapters lists.
        return pdfFile != null ? pdfPageCount : spine.size();
    }

    /** One item per page of the book at the current text size: its chapter and its start fraction there. */
    public ArrayList<ChapterItem> getChapters() {
        ArrayList<ChapterItem> pages = new ArrayList<>();
        for (int i = 0; i < spine.size(); i++) {
            int count = getChapterPageCount(i);
            for (int page = 0; page < count; page++) {
                // A chapter estimated at 4 pages yields the fractions 0, 0.25, 0.5 and 0.75.
                pages.add(new ChapterItem(i, page / (float) count));
            }
        }
        return pages;
    }

    public ArrayList<TocItem> getTocItems() {
        return tocItems;
    }

    public File getPageFile(int page) {
        return pdfFile != null ? pdfFile : spine.get(page);
    }

    public String getPageText(int page) {
        return page >= 0 && page < texts.size() ? texts.get(page) : "";
    }

    public int getChapterPageCount(int chapter) {
        // Estimates the pages as text length × size² ÷ (1800 × 16²), rounded up and at least 1.
        // For example, 9000 characters give 5 pages at size 16 and 20 at size 32, and empty text
        // gives 1. The chapter must index texts, which is filled only for EPUBs.
        return Math.max(1, (int) Math.ceil(texts.get(chapter).length() * (float) textSize * textSize / (1800f * 16 * 16)));
    }

    public int getChapterStartPage(int chapter) {
        // Sums the page counts of all earlier chapters. Counts of 5 and 3 put chapter 2 at page 8.
        int start = 0;
        for (int i = 0; i < chapter; i++) {
            start += getChapterPageCount(i);
        }
        return start;
    }

    public int getPageIndex(String fileName) {
        for (int i = 0; i < spine.size(); i++) {
            // Matches on the file name only. An unknown name falls back to chapter 0.
            if (spine.get(i).getName().equals(fileName)) return i;
        }
        return 0;
    }

    public SearchQuery search(String text) {
        for (int i = 0; i < texts.size(); i++) {
            // Matching ignores case, using Locale.ROOT. The result's page is the first matching
            // chapter index, and an empty query matches chapter 0 whenever there is a chapter.
            if (texts.get(i).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                return new SearchQuery(text, i);
            }
        }
        return null;
    }

    public String getBookPath(Context context, Account user) {
        return book.getFile().getPath();
    }

    public String getBookId() {
        return book.getId();
    }

    public File getCoverFile() {
        return book.getCoverFile();
    }

    public int getTextSize(Context context) {
        // Text size is one setting shared by all books, with a default of 16.
        return prefs(context).getInt("text_size", 16);
    }

    public void setTextSize(Context context, int size) {
        textSize = size;
        // apply writes in the background, but the field changes at once, so page estimates use the
        // new size immediately.
        prefs(context).edit().putInt("text_size", size).apply();
    }

    public int getTwoPageMode(Context context) {
        return prefs(context).getInt("two_page_mode", 1);
    }

    public int getOrientation(Context context) {
        return prefs(context).getInt("orientation", 0);
    }

    public int loadPageIndex(Context context, String userId) {
        // Positions are kept per book and user, under keys like page_42_7.
        return prefs(context).getInt("page_" + book.getId() + "_" + userId, 0);
    }

    public void savePageIndex(Context context, String userId, int page) {
        prefs(context).edit().putInt("page_" + book.getId() + "_" + userId, page).apply();
    }

    public float loadPageFraction(Context context, String userId) {
        return prefs(context).getFloat("fraction_" + book.getId() + "_" + userId, 0);
    }

    public void savePageFraction(Context context, String userId, float fraction) {
        prefs(context).edit().putFloat("fraction_" + book.getId() + "_" + userId, fraction).apply();
    }
}
