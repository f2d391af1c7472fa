package excel;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.lorsator.emapp.apStorage.bean.GridProfileToExcelBean;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Writes parameter rows to an Excel (.xls) file.
 */
public class ExcelExporter {

    /**
     * One sheet named after the first title, with the titles as the header row and then a name
     * and a value per row. The file is announced to the media store, so it shows in Downloads.
     * False when the file could not be written.
     */
    public static boolean export(String dir, List<GridProfileToExcelBean> rows, String fileName, String[] sheetTitles, Context context) {
        File file = new File(dir, fileName);
        try {
            file.getParentFile().mkdirs();
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet sheet = workbook.createSheet(sheetTitles[0], 0);
            for (int column = 0; column < sheetTitles.length; column++) {
                sheet.addCell(new Label(column, 0, sheetTitles[column]));
            }
            for (int row = 0; row < rows.size(); row++) {
                sheet.addCell(new Label(0, row + 1, rows.get(row).getName()));
                sheet.addCell(new Label(1, row + 1, rows.get(row).getValue()));
            }
            workbook.write();
            workbook.close();
        } catch (IOException | WriteException e) {
            return false;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return true;
    }
}
