/*
 * Drives the marker Excel exporter the way a job would, then reads the written .xls back with
 * Apache POI's HSSF classes. Each test sets export options and a target file, and hands the items
 * in through onItemsChanged. It then passes each item's ContainerResult to onFailed, followed by
 * onStart, and calls getResult before opening the file. The assertions look for cell text rather
 * than fixed cells, so they do not depend on how many header rows a layout writes.
 */
package de.lanteno.media.components.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanteno.content.RegularFile;
import de.lanteno.file.FileUtils;
import de.lanteno.media.av.time.TimeValue;
import de.lanteno.media.components.export.excel.ExportOptions;
import de.lanteno.media.components.export.excel.LayoutType;
import de.lanteno.media.components.export.excel.MarkerExcelExporter2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The marker Excel export job in its clip-list layout: each item the extraction hands on becomes one
 * row below the sheet's title and column headers, and every item gets a row of its own.
 */
class MarkerExcelExportTest {

    @Test
    void writesOneRowPerItemBelowTheTitle(@TempDir Path dir) throws Exception {
        RegularFile first = FileUtils.toItem(Files.write(dir.resolve("first.mov"), new byte[16]).toFile());
        RegularFile second = FileUtils.toItem(Files.write(dir.resolve("second.mov"), new byte[16]).toFile());
        // Only the layout is set beside the title, and the title is expected back in the sheet's
        // first cell (row 0, column 0).
        ExportOptions options = ExportOptions.newBuilder("Shoot day").setLayout(LayoutType.CLIPLIST).build();
        MarkerExcelExporter2 exporter = new MarkerExcelExporter2();
        exporter.setItem(options);
        File out = dir.resolve("markers.xls").toFile();
        exporter.setFile(out);

        // Both items go in first, in the order their rows are expected later; the second list
        // stays empty.
        exporter.onItemsChanged(new ArrayList<>(List.of(first, second)), List.of());
        for (RegularFile item : List.of(first, second)) {
            // Only the item is given; the four other parts of the result stay null here.
            exporter.onFailed(new ContainerResult(item, null, null, null, null));
            exporter.onStart();
        }
        // The file is opened only after this call, since the assertions below read markers.xls as
        // getResult leaves it.
        exporter.getResult();

        try (InputStream in = new FileInputStream(out)) {
            Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            assertEquals("Shoot day", sheet.getRow(0).getCell(0).getStringCellValue());
            List<String> rows = new ArrayList<>();
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // Only cells whose text ends in .mov are kept, as "rowNumber:text", so title
                    // and header cells never count.
                    if (cell.getStringCellValue().endsWith(".mov")) {
                        rows.add(row.getRowNum() + ":" + cell.getStringCellValue());
                    }
                }
            }
            assertEquals(2, rows.size(), rows.toString());
            // The sheet is read row by row in ascending row number, so first.mov must sit in an
            // earlier row than second.mov.
            assertTrue(rows.get(0).endsWith("first.mov") && rows.get(1).endsWith("second.mov"), rows.toString());
        }
    }

    @Test
    void aShotListWithOneColumnKeepsTheDescriptionLine(@TempDir Path dir) throws Exception {
        RegularFile clip = FileUtils.toItem(Files.write(dir.resolve("clip.mov"), new byte[16]).toFile());
        // With the start column on and every other column off, the shot list has one column, yet
        // the description is still expected in the sheet.
        ExportOptions options = ExportOptions.newBuilder("Shoot day").setLayout(LayoutType.SHOTLIST)
                .setStartColumn(true).setEndColumn(false).setTitleColumn(false).setDescriptionColumn(false).build();
        // The description set here is the text searched for later; the clip also gets a single
        // marker at TimeValue.ZERO.
        DescriptiveMetaData meta = new DescriptiveMetaData();
        meta.setDescription("Opening shot");
        meta.addMarker(new MarkerBuilder().setType("default").setTimestamp(TimeValue.ZERO).setTitle("m1").build());
        MarkerExcelExporter2 exporter = new MarkerExcelExporter2();
        exporter.setItem(options);
        File out = dir.resolve("shots.xls").toFile();
        exporter.setFile(out);

        exporter.onItemsChanged(new ArrayList<>(List.of(clip)), List.of());
        // The metadata goes in as the fourth part of the result, where the first test passed null.
        exporter.onFailed(new ContainerResult(clip, null, null, meta, null));
        exporter.onStart();
        exporter.getResult();

        try (InputStream in = new FileInputStream(out)) {
            List<String> texts = new ArrayList<>();
            // Cell.toString adds the text of cells of any type, and the whole sheet is searched
            // rather than one fixed cell.
            new HSSFWorkbook(in).getSheetAt(0).forEach(row -> row.forEach(cell -> texts.add(cell.toString())));
            assertTrue(texts.contains("Opening shot"), texts.toString());
        }
    }
}
