/*
 * Converts the paragraph text of a .docx into a plain HTML page saved next to it. The constructor
 * derives htmlPath, then streams word/document.xml out of the zip through a pull parser. It maps
 * w:p, w:br and w:t events to p, br and escaped text, and writes the page as UTF-8. Any failure
 * inside the try is only printed, so htmlPath is set even when no file was written.
 */
package com.braviria.wp.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 把 docx 的段落文字转成同目录下的 html 文件，路径为 htmlPath。
 */
public class WordUtil {
    public String htmlPath;

    public WordUtil(String docxPath) {
        // Swaps the last extension, so "a/b.docx" gives "a/b.html". A path with no dot makes
        // lastIndexOf return -1, and substring then throws before the try is reached.
        htmlPath = docxPath.substring(0, docxPath.lastIndexOf('.')) + ".html";
        try {
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>");
            ZipFile zip = new ZipFile(docxPath);
            try {
                ZipEntry entry = zip.getEntry("word/document.xml");
                XmlPullParser parser = Xml.newPullParser();
                // keep the "w:" prefixes so that DrawingML's a:p / a:t are not taken
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(zip.getInputStream(entry), "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for text events; equals on the literal simply returns false
                    // for them.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "w:p".equals(name)) {
                        html.append("<p>");
                    } else if (event == XmlPullParser.END_TAG && "w:p".equals(name)) {
                        html.append("</p>");
                    } else if (event == XmlPullParser.START_TAG && "w:br".equals(name)) {
                        html.append("<br/>");
                    } else if (event == XmlPullParser.START_TAG && "w:t".equals(name)) {
                        // nextText reads the run's text and leaves the parser on the closing w:t.
                        // The & is replaced first so the &lt; and &gt; added after it are not
                        // escaped twice.
                        html.append(parser.nextText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                    }
                }
            } finally {
                // The zip is closed whether parsing finished or threw, before any output is
                // written.
                zip.close();
            }
            html.append("</body></html>");
            Writer writer = new OutputStreamWriter(new FileOutputStream(htmlPath), "UTF-8");
            writer.write(html.toString());
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
