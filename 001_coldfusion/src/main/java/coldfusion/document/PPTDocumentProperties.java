/*
 * Supplies page settings and a writer for PowerPoint output: setupPageFormat copies the layout's
 * page size and four margins into a StormPageFormat in points, and getWriter creates one
 * PowerPointWriter over the slide show and title given to the constructor on first call, then
 * returns that same writer afterwards.
 */
package coldfusion.document;

import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.DocumentException;

import ice.storm.print.StormPageFormat;
import ice.util.unit.PointUnit;

import java.io.OutputStream;

import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.usermodel.SlideShow;

public class PPTDocumentProperties extends DocumentProperties {

	private PowerPointWriter writer;
	private ShapeGroup group;
	private SlideShow ppt;
	private String title;

	public PPTDocumentProperties(DocumentPageLayout pageLayout, OutputStream out, boolean collectText) {
		super(pageLayout);
	}
	
	public PPTDocumentProperties(DocumentPageLayout pageLayout, SlideShow ppt, String title) {
		super(pageLayout);
		this.ppt = ppt;
		this.title = title;
	}

	protected void setupPageFormat() {

		pageFormat = new StormPageFormat();

		// Layout width and height are taken directly as point values.
		pageFormat.setPageSize(new PointUnit(pageLayout.getPagewidth()),
				new PointUnit(pageLayout.getPageheight()));
		DocumentMargin margin = pageLayout.getMargin();

		// Margin sides: 1 = top, 3 = bottom, 2 = left, 4 = right
		pageFormat.setMargin(new PointUnit(margin.getTop()), 1);

		pageFormat.setMargin(new PointUnit(margin.getBottom()),
				3);
		pageFormat.setMargin(new PointUnit(margin.getLeft()), 2);
		pageFormat.setMargin(new PointUnit(margin.getRight()), 4);
	}

	public String getFormat() {
		return "ppt";
	}
	
	/**
	 * Synchronized so that two threads making the first call at once cannot each build a writer;
	 * every caller then shares one instance.
	 */
	public synchronized DocumentWriter getWriter() throws DocumentException {

		if (writer == null) 		
				writer = new PowerPointWriter(ppt, title);
		return writer;
	}
}
