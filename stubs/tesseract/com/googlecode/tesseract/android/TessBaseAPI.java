// Stand-in for tesseract4android's com.googlecode.tesseract.android.TessBaseAPI (not served by any registry here):
// only the members TesseractEngine calls. It does real OCR by running Debian's `tesseract` command on the image and
// reading its TSV output (words with their text line, box and confidence).
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {
    public static final int OEM_LSTM_ONLY = 1;

    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
    }

    public static final class PageIteratorLevel {
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
    }

    private File tessdata;
    private String language;
    private int oem;
    private int pageSegMode = PageSegMode.PSM_AUTO;
    private final Map<String, String> variables = new LinkedHashMap<>();
    private Bitmap image;
    private List<ResultIterator.Word> words;

    /** [dataPath] holds tessdata/; [language] is e.g. "eng+fra". False when a language's data is missing. */
    public boolean init(String dataPath, String language, int ocrEngineMode) {
        tessdata = new File(dataPath, "tessdata");
        for (String l : language.split("\\+")) if (!new File(tessdata, l + ".traineddata").isFile()) return false;
        this.language = language;
        oem = ocrEngineMode;
        return true;
    }

    public void setPageSegMode(int mode) { pageSegMode = mode; }

    public boolean setVariable(String var, String value) {
        variables.put(var, value);
        return true;
    }

    public void setImage(Bitmap bmp) {
        image = bmp;
        words = null;
    }

    public String getUTF8Text() {
        StringBuilder text = new StringBuilder();
        ResultIterator it = getResultIterator();
        it.begin();
        do {
            String word = it.getUTF8Text(PageIteratorLevel.RIL_WORD);
            if (word == null) break;
            if (text.length() > 0) text.append(it.isAtBeginningOf(PageIteratorLevel.RIL_TEXTLINE) ? "\n" : " ");
            text.append(word);
        } while (it.next(PageIteratorLevel.RIL_WORD));
        return text.toString();
    }

    public ResultIterator getResultIterator() {
        if (words == null) words = recognize();
        return new ResultIterator(words);
    }

    public void recycle() {
        image = null;
        words = null;
    }

    /** Writes the image as a PPM file, runs `tesseract <file> stdout ...` for TSV and keeps its word rows. */
    private List<ResultIterator.Word> recognize() {
        File file = null;
        try {
            int w = image.getWidth(), h = image.getHeight();
            int[] px = new int[w * h];
            image.getPixels(px, 0, w, 0, 0, w, h);
            byte[] rgb = new byte[w * h * 3];
            for (int i = 0; i < px.length; i++) {
                rgb[3 * i] = (byte) (px[i] >> 16);
                rgb[3 * i + 1] = (byte) (px[i] >> 8);
                rgb[3 * i + 2] = (byte) px[i];
            }
            file = File.createTempFile("tess", ".ppm");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
                out.write(rgb);
            }
            List<String> cmd = new ArrayList<>(List.of("tesseract", file.getPath(), "stdout",
                "--tessdata-dir", tessdata.getPath(), "-l", language,
                "--oem", String.valueOf(oem), "--psm", String.valueOf(pageSegMode)));
            for (Map.Entry<String, String> v : variables.entrySet()) cmd.addAll(List.of("-c", v.getKey() + "=" + v.getValue()));
            // TSV output; the app's tessdata folder has no configs/tsv, so the variable is set directly.
            cmd.addAll(List.of("-c", "tessedit_create_tsv=1"));
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
            // One thread: OpenMP's spinning threads slow tesseract down badly on a busy machine.
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process p = pb.start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("tesseract exited with " + p.exitValue());
            // level page block par line word left top width height conf text; level 5 rows are words
            List<ResultIterator.Word> found = new ArrayList<>();
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !c[0].equals("5") || c[11].trim().isEmpty()) continue;
                int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
                found.add(new ResultIterator.Word(c[2] + "." + c[3] + "." + c[4], c[11],
                    new Rect(left, top, left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9])), Float.parseFloat(c[10])));
            }
            return found;
        } catch (Exception e) {
            throw new RuntimeException("tesseract failed", e);
        } finally {
            if (file != null) file.delete();
        }
    }
}
