/*
 * Renders a fixed-position document into a PDF with PDFBox, converting millimetre coordinates to
 * points and shifting them by the calibration offsets in Options. The stream overload delegates to
 * the artifact overload, which saves into a file from TempStorage and hands that file to a
 * TempPdfArtifact, deleting it on any failure. Each page element goes through draw to the shape,
 * background, image, text and barcode helpers. Those helpers share bounds and layoutIssue, which
 * throw FixedLayoutException under STRICT policy and otherwise collect deduplicated warnings.
 * Cancellation is checked between pages, elements, wrapped code points and barcode rows.
 */
package io.ixlatra.appfuse.report.internal.pdf;

import io.ixlatra.appfuse.measure.Length;
import io.ixlatra.appfuse.pdf.FixedDocument;
import io.ixlatra.appfuse.pdf.FixedLayoutException;
import io.ixlatra.appfuse.pdf.FixedPdfRenderer;
import io.ixlatra.appfuse.pdf.PdfArtifact;
import io.ixlatra.appfuse.pdf.PdfDiagnostic;
import io.ixlatra.appfuse.report.ReportFonts;
import io.ixlatra.appfuse.report.internal.StyleResolver;
import io.ixlatra.appfuse.report.internal.layout.ImageInspector;
import io.ixlatra.appfuse.report.internal.layout.LayoutDiagnostics;
import io.ixlatra.appfuse.report.internal.layout.TextMeasurer;
import io.ixlatra.appfuse.report.node.FontWeight;
import io.ixlatra.appfuse.report.node.ImageData;
import io.ixlatra.appfuse.report.node.ReportColor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.LoggerFactory;

/// Renders a fixed calibrated PDF from immutable layer instructions.
public final class FixedRenderer implements FixedPdfRenderer {
	/**
	 * Millimetre-to-point factor: 72 points per inch over 25.4 mm per inch, about 2.8346, so a 210
	 * mm wide page becomes about 595.3 pt.
	 */
	private static final double PT=72.0/25.4;
	private final ReportFonts fonts;
	private final TempStorage storage;

	/// Creates a fixed renderer using the system temporary storage.
	public FixedRenderer(ReportFonts fonts){
		this(fonts,TempStorage.system());
	}

	/// Creates a fixed renderer with caller-owned temporary storage.
	public FixedRenderer(ReportFonts fonts,TempStorage storage){
		this.fonts=Objects.requireNonNull(fonts);
		this.storage=Objects.requireNonNull(storage);
	}

	/// Renders the document to a temporary artifact and transfers it to the stream.
	@Override public Result render(FixedDocument document,OutputStream out,Options options){
		Objects.requireNonNull(out);
		// The artifact is closed when this block exits, whether or not the transfer succeeds.
		try(PdfArtifact artifact=render(document,options,document.title())){
			try{
				return new Result(artifact.pageCount(),artifact.transferTo(out),artifact.layoutDiagnostics());
			}catch(UncheckedIOException e){
				// Rewraps a transfer failure with the same message as render failures, because
				// bytes may already have reached the caller's stream; the original cause is kept.
				throw new UncheckedIOException("PDF I/O failed; discard any partial output",e.getCause());
			}
		}
	}

	/// Renders the static and overlay layers into a temporary PDF artifact.
	@Override public PdfArtifact render(FixedDocument document,Options options,String filename){
		Objects.requireNonNull(document);Objects.requireNonNull(options);checkCancelled(options);
		// The clock is read once, so the PDF creation date and the artifact timestamp agree. From
		// here until it is handed over, temp is owned by this method and is deleted in the finally
		// block.
		var createdAt=options.clock().instant();Path temp;try{temp=storage.createTempFile();}catch(IOException e){throw new UncheckedIOException(e);}
		Throwable failure=null;try{
			var diagnostics=new LayoutDiagnostics();var layoutDiagnostics=new ArrayList<PdfDiagnostic>();
			// Issues already recorded on the document are checked first. Under STRICT the first
			// one aborts, and its location falls back to regionId when elementId is null;
			// otherwise each becomes a WARNING carried into the result.
			for(var issue:document.layoutIssues()){
				var diagnostic=new PdfDiagnostic(PdfDiagnostic.Severity.WARNING,issue.code(),issue.pageNumber(),issue.elementId(),
						issue.regionId(),issue.message());
				if(options.layoutPolicy()==LayoutPolicy.STRICT)throw new FixedLayoutException(issue.code(),
						"page/"+issue.pageNumber()+"/"+(issue.elementId()==null?issue.regionId():issue.elementId()),issue.message());
				layoutDiagnostics.add(diagnostic);
			}
			// PDFBox buffers document streams in temp files rather than heap. The fonts are opened
			// in the same try, so they close before the document does.
			try(var pdf=new PDDocument(IOUtils.createTempFileOnlyStreamCache());
					var pdfFonts=new PdfFonts(fonts,pdf,diagnostics)){
				var info=pdf.getDocumentInformation();info.setTitle(document.title());info.setCreator("AppFuse fixed form renderer");
				info.setCreationDate(GregorianCalendar.from(createdAt.atZone(options.clock().getZone())));
				// page0 counts completed pages, so element locations use page0+1 to stay 1-based.
				var measurer=new PdfTextMeasurer(pdfFonts,diagnostics);var images=new PdfImages(pdf);int page0=0;
				for(var page:document.pages()){
					checkCancelled(options);var target=new PDPage(new PDRectangle((float)(page.widthMm()*PT),(float)(page.heightMm()*PT)));
					pdf.addPage(target);try(var cs=new PDPageContentStream(pdf,target)){
						for(var e:page.elements()){
							// In overlay-only mode STATIC elements are skipped, while the page
							// itself is still created at full size.
							checkCancelled(options);if(options.overlayOnly()&&e.layer()==FixedDocument.Layer.STATIC)continue;
							var location="page/"+(page0+1)+"/"+e.id();draw(pdf,cs,page,e,options,measurer,images,location,layoutDiagnostics);
							// The fonts and the measurer feed diagnostics, so any entry aborts the
							// render whatever the layout policy, blamed on the element just drawn.
							if(!diagnostics.list().isEmpty())throw error("font",location,"Font substitution or missing glyph is not allowed");
						}
					}
					// Called after the page's content stream is closed, with the 1-based number of
					// finished pages.
					options.onPage().accept(++page0);
				}
				checkCancelled(options);pdf.save(temp.toFile());
			}
			checkCancelled(options);
			// The page count comes from the document, so pages whose elements were all skipped
			// still count.
			var artifact=new TempPdfArtifact(temp,storage,safeFilename(filename),Files.size(temp),document.pages().size(),
					createdAt,layoutDiagnostics);
			// Clearing temp passes ownership to the artifact, so the finally block no longer
			// deletes the file.
			temp=null;return artifact;
		}catch(IOException e){
			// An I/O failure while the thread is interrupted is reported as a cancellation, with
			// the I/O error as its cause.
			if(Thread.currentThread().isInterrupted()){var c=new CancellationException("Fixed PDF rendering interrupted");c.initCause(e);failure=c;throw c;}
			var wrapped=new UncheckedIOException("PDF I/O failed; discard any partial output",e);failure=wrapped;throw wrapped;
		}catch(RuntimeException|Error e){
			if(e instanceof UncheckedIOException&&Thread.currentThread().isInterrupted()){var c=new CancellationException("Fixed PDF rendering interrupted");c.initCause(e);failure=c;throw c;}
			// Any failure is recorded before it is rethrown, so a cleanup error in finally is
			// attached to it as suppressed; with no failure, a cleanup error is only logged.
			failure=e;throw e;
		}finally{try{if(temp!=null)storage.delete(temp);}catch(IOException|RuntimeException cleanup){if(failure!=null)failure.addSuppressed(cleanup);
			else LoggerFactory.getLogger(FixedRenderer.class).warn("Fixed PDF temporary file cleanup failed",cleanup);}}
	}

	/**
	 * Keeps at most 180 code points and replaces control, format, slash, backslash and quote
	 * characters with underscores. Results that are empty or made only of underscores and dots
	 * become "form", and ".pdf" is appended unless already present in any case: "a/b" gives
	 * "a_b.pdf", ".." gives "form.pdf".
	 */
	private static String safeFilename(String filename){
		var b=new StringBuilder();(filename==null?"form":filename).codePoints().limit(180)
			.forEach(c->b.appendCodePoint(Character.isISOControl(c)||Character.getType(c)==Character.FORMAT
				||c=='/'||c=='\\'||c=='"'?'_':c));var s=b.toString().strip();
		if(s.isEmpty()||s.chars().allMatch(c->c=='_'||c=='.'))s="form";return s.toLowerCase(Locale.ROOT).endsWith(".pdf")?s:s+".pdf";
	}

	private static void draw(PDDocument pdf,PDPageContentStream cs,FixedDocument.Page page,
			FixedDocument.Element element,Options options,PdfTextMeasurer measurer,PdfImages images,String location,
			List<PdfDiagnostic> layoutDiagnostics)
			throws IOException{
		// Each element runs between save and restore, so its colours, line width, dash pattern,
		// character spacing and background translation do not carry over to the next element.
		cs.saveGraphicsState();try{switch(element){
			case FixedDocument.Text t->text(cs,page,t,options,measurer,location,layoutDiagnostics);
			// The stroke straddles the path, so half its width, converted to mm, is added around
			// the frame: a 2 pt stroke adds about 0.35 mm per side.
			case FixedDocument.Rectangle r->{var f=r.frame();bounds(page,options,f.x(),f.y(),f.width(),f.height(),
					r.strokePt()/PT/2,location,layoutDiagnostics);box(cs,page,options,f.x(),f.y(),f.width(),f.height());rgb(cs,r.strokeRgb(),true);
				cs.setLineWidth((float)r.strokePt());if(r.fillRgb()!=null){rgb(cs,r.fillRgb(),false);cs.fillAndStroke();}else cs.stroke();}
			case FixedDocument.Ellipse o->{var f=o.frame();var sw=o.strokePt()/PT;bounds(page,options,f.x(),f.y(),f.width(),
				f.height(),sw/2,location,layoutDiagnostics);var cx=x(f.x()+f.width()/2,options);var cy=y(f.y()+f.height()/2,page,options);
				// Each quarter of the ellipse is one cubic Bézier whose control points sit k times
				// the radius along the tangents at the axis points, traced counter-clockwise from
				// the rightmost point.
				var rx=f.width()*PT/2;var ry=f.height()*PT/2;var k=0.5522847498307936;cs.moveTo((float)(cx+rx),(float)cy);
				cs.curveTo((float)(cx+rx),(float)(cy+k*ry),(float)(cx+k*rx),(float)(cy+ry),(float)cx,(float)(cy+ry));
				cs.curveTo((float)(cx-k*rx),(float)(cy+ry),(float)(cx-rx),(float)(cy+k*ry),(float)(cx-rx),(float)cy);
				cs.curveTo((float)(cx-rx),(float)(cy-k*ry),(float)(cx-k*rx),(float)(cy-ry),(float)cx,(float)(cy-ry));
				cs.curveTo((float)(cx+k*rx),(float)(cy-ry),(float)(cx+rx),(float)(cy-k*ry),(float)(cx+rx),(float)cy);
				cs.closePath();rgb(cs,o.strokeRgb(),true);cs.setLineWidth((float)o.strokePt());
				if(o.fillRgb()!=null){rgb(cs,o.fillRgb(),false);cs.fillAndStroke();}else cs.stroke();}
			case FixedDocument.PdfBackground b->{
				// Bounds are checked against the whole page, so only a non-zero calibration offset
				// can push the background out of the page.
				bounds(page,options,0,0,page.widthMm(),page.heightMm(),0,location,layoutDiagnostics);
				// pageNumber is 1-based, matching the getPage(pageNumber-1) call below.
				try(var source=Loader.loadPDF(b.bytes())){if(source.isEncrypted()||b.pageNumber()>source.getNumberOfPages())
					throw error("background",location,"Encrypted PDF or invalid background page");
					var sourcePage=source.getPage(b.pageNumber()-1);var crop=sourcePage.getCropBox();
					// The source page must be unrotated, have user unit 1, have its crop origin
					// within 0.001 pt of zero and a size within 0.01 pt of the target page. Under
					// those conditions the form lines up without scaling.
					if(sourcePage.getRotation()!=0||sourcePage.getUserUnit()!=1f||Math.abs(crop.getLowerLeftX())>0.001
							||Math.abs(crop.getLowerLeftY())>0.001
							||Math.abs(crop.getWidth()-page.widthMm()*PT)>0.01
							||Math.abs(crop.getHeight()-page.heightMm()*PT)>0.01) throw error("background",location,
								"Background dimensions, rotation or origin do not match");
					// Y is negated because offsets are measured downward from the top, while PDF y
					// grows upward.
					if(options.offsetXmm()!=0||options.offsetYmm()!=0)cs.transform(Matrix.getTranslateInstance(
						(float)(options.offsetXmm()*PT),(float)(-options.offsetYmm()*PT)));
					cs.drawForm(new LayerUtility(pdf).importPageAsForm(source,b.pageNumber()-1));}
			}
			// The bounding box uses the minimum coordinates and absolute deltas, so lines drawn in
			// either direction are checked the same way.
			case FixedDocument.Line l->{bounds(page,options,Math.min(l.x1(),l.x2()),Math.min(l.y1(),l.y2()),Math.abs(l.x2()-l.x1()),
				Math.abs(l.y2()-l.y1()),l.strokePt()/PT/2,location,layoutDiagnostics);rgb(cs,l.rgb(),true);cs.setLineWidth((float)l.strokePt());
				if(l.dashed()){var pattern=new float[l.dashPatternPt().size()];for(int i=0;i<pattern.length;i++)
					pattern[i]=l.dashPatternPt().get(i).floatValue();cs.setLineDashPattern(pattern,(float)l.dashPhasePt());}
				cs.moveTo(x(l.x1(),options),y(l.y1(),page,options));cs.lineTo(x(l.x2(),options),y(l.y2(),page,options));cs.stroke();}
			// The bytes are decoded by ImageIO before PDFBox embeds them, so unsupported or
			// oversized images fail as layout errors.
			case FixedDocument.Image i->{var f=i.frame();bounds(page,options,f.x(),f.y(),f.width(),f.height(),0,location,layoutDiagnostics);
				validateImage(i,location);
				// The image is scaled to fit inside the frame with its aspect ratio kept: in a
				// 40×20 mm frame, a 400×100 px image gets scale min(0.1, 0.2)=0.1, giving 40×10 mm
				// centred with 5 mm above and below.
				var data=ImageData.of(i.bytes(),i.mediaType());var size=images.inspect(data);double scale=Math.min(f.width()/size.widthPx(),f.height()/size.heightPx());
				double w=size.widthPx()*scale,h=size.heightPx()*scale;
				// drawImage anchors at the lower-left corner, so y is taken at the image's bottom
				// edge, f.y()+(f.height()+h)/2.
				cs.drawImage(images.embed(data),x(f.x()+(f.width()-w)/2,options),y(f.y()+(f.height()+h)/2,page,options),(float)(w*PT),(float)(h*PT));}
			case FixedDocument.Barcode b->barcode(cs,page,b,options,location,layoutDiagnostics);
		}}finally{cs.restoreGraphicsState();}
	}

	/**
	 * Only the first ImageIO reader is used. The format must be png for image/png and jpeg/jpg
	 * otherwise, and the long arithmetic keeps the 25 million pixel cap from overflowing.
	 */
	private static void validateImage(FixedDocument.Image image,String location)throws IOException{
		try(var input=ImageIO.createImageInputStream(new ByteArrayInputStream(image.bytes()))){
			var readers=ImageIO.getImageReaders(input);
			if(!readers.hasNext())throw error("image",location,"Image cannot be decoded");
			var reader=readers.next();try{reader.setInput(input);long width=reader.getWidth(0),height=reader.getHeight(0);String format=
				reader.getFormatName();boolean validFormat=image.mediaType().equals("image/png")?format.equalsIgnoreCase("png")
					:format.equalsIgnoreCase("jpeg")||format.equalsIgnoreCase("jpg");
				if(!validFormat||width<=0||height<=0||width*height>25_000_000)throw error("image",location,
					"Image format or pixel count is invalid");}finally{reader.dispose();}}
	}

	private static void text(PDPageContentStream cs,FixedDocument.Page page,FixedDocument.Text text,Options options,
			PdfTextMeasurer measurer,String location,List<PdfDiagnostic> layoutDiagnostics)
			throws IOException{
		var frame=text.frame();bounds(page,options,frame.x(),frame.y(),frame.width(),frame.height(),0,location,layoutDiagnostics);
		if(!measurer.hasFamily(text.family()))throw error("font",location,"Unknown font family");
		// Text is always resolved upright, with only bold or regular weight.
		var style=new StyleResolver.ResolvedText(text.family(),Length.ofPoint(text.sizePt()),text.bold()?
			FontWeight.BOLD:FontWeight.REGULAR,false,new ReportColor(text.rgb()));
		var lines=lines(text,measurer,style,options,location,layoutDiagnostics);var measured=new ArrayList<TextMeasurer.Measured>();
		double ascentPt=0,descentPt=0,spacingPt=text.letterSpacingPt();
		// Ascent and descent are the maxima over all lines; empty lines are measured as a space so
		// they still have metrics.
		for(var line:lines){var m=measurer.measure(line,style,location);measured.add(m);
			var metrics=line.isEmpty()?measurer.measure(" ",style,location):m;
			ascentPt=Math.max(ascentPt,FixedTextMetrics.ascent(metrics,text.sizePt()));
			descentPt=Math.max(descentPt,FixedTextMetrics.descent(metrics,text.sizePt()));}
		// The needed height is ascent+descent plus lineHeight per extra line. For example, 3 lines
		// with ascent 8, descent 2 and lineHeight 12 need 34 pt, about 12 mm. Lines would also
		// overlap if one line's ascent+descent exceeds lineHeight.
		if(ascentPt+descentPt+(lines.size()-1)*text.lineHeightPt()>frame.height()*PT+0.001||
				(lines.size()>1&&ascentPt+descentPt>text.lineHeightPt()+0.001))layoutIssue(options,layoutDiagnostics,"text-overflow",
			location,"Text height or line spacing exceeds the fixed frame");
		// yPt is the baseline's distance from the top of the page in points; the first baseline
		// sits one ascent below the frame top.
		rgb(cs,text.rgb(),false);double yPt=(frame.y()+options.offsetYmm())*PT+ascentPt;
		for(var line:measured){
			double width=FixedTextMetrics.lineWidth(line,spacingPt);
			double dx=switch(text.align()){case LEFT->0;case CENTER->(frame.width()*PT-width)/2;case RIGHT->frame.width()*PT-width;};
			double x=(frame.x()+options.offsetXmm())*PT+dx;
			// The line's box is converted back to mm, with offsetYmm subtracted because bounds
			// adds it again.
			bounds(page,options,frame.x()+dx/PT,(yPt-ascentPt)/PT-options.offsetYmm(),width/PT,(ascentPt+descentPt)/PT,0,
				location,layoutDiagnostics);cs.beginText();if(spacingPt!=0)cs.setCharacterSpacing((float)spacingPt);
			// Segments may use different fonts, so the text matrix is reset at the running x
			// before each one, and x advances by the segment width including spacing.
			for(var seg:line.segments()){cs.setFont(((PdfFonts.Loaded)seg.font()).font,(float)text.sizePt());
				cs.setTextMatrix(Matrix.getTranslateInstance((float)x,(float)(page.heightMm()*PT-yPt)));cs.showText(seg.text());
				x+=FixedTextMetrics.advance(seg,spacingPt);}cs.endText();yPt+=text.lineHeightPt();
		}
	}

	private static List<String> lines(FixedDocument.Text text,PdfTextMeasurer measurer,StyleResolver.ResolvedText style,Options options,
			String location,List<PdfDiagnostic> layoutDiagnostics){
		// The limit counts UTF-16 chars, not code points.
		if(text.value().length()>100_000)throw error("text-limit",location,"Text exceeds the supported length");double max=text.frame().width()*PT;
		double spacingPt=text.letterSpacingPt();
		// A single line is measured whole. An overflow is only reported, and the text is still
		// split on newlines so lenient mode draws every line.
		if(text.mode()==FixedDocument.TextMode.SINGLE_LINE){if(text.value().contains("\n")||FixedTextMetrics.lineWidth(
			measurer.measure(text.value(),style,location),spacingPt)>max+0.001)
					layoutIssue(options,layoutDiagnostics,"text-overflow",location,"Single line does not fit");return List.of(text.value().split("\n",-1));}
		var result=new ArrayList<String>();
		// Wrapping is per code point, not per word, using the sum of individually measured code
		// points. split with -1 keeps trailing empty paragraphs, each becoming an empty line.
		for(var paragraph:text.value().split("\n",-1)){var current=new StringBuilder();var currentWidth=0.0;for(int i=0;i<paragraph.length();){
			checkCancelled(options);int cp=paragraph.codePointAt(i);
			i+=Character.charCount(cp);String next=new String(Character.toChars(cp));var nextWidth=measurer.measure(next,style,location).width();
			// A code point wider than the frame is reported but still placed alone on its own
			// line.
			if(nextWidth>max+0.001)layoutIssue(options,layoutDiagnostics,"text-overflow",location,"A glyph cannot fit the frame");
			// Spacing applies only between characters. With max 10, widths of 4 and spacing 1, the
			// line grows 4 then 9; a third code point would make 14, so it starts a new line.
			if(!current.isEmpty()&&currentWidth+spacingPt+nextWidth>max+0.001){result.add(current.toString());current.setLength(0);currentWidth=0;}
			currentWidth+=(current.isEmpty()?0:spacingPt)+nextWidth;current.append(next);}
			result.add(current.toString());}
		return result;
	}

	/**
	 * The zxing class is probed without initialising it, so a missing library fails with a clear
	 * message before any encoding.
	 */
	private static void barcode(PDPageContentStream cs,FixedDocument.Page page,FixedDocument.Barcode barcode,Options options,
			String location,List<PdfDiagnostic> layoutDiagnostics)throws IOException{try{Class.forName("com.google.zxing.MultiFormatWriter",false,
			FixedRenderer.class.getClassLoader());}catch(ClassNotFoundException e){throw new IllegalStateException(
			"Barcodes require com.google.zxing:core:3.5.3 on the classpath",e);}var pattern=FixedBarcodes.encode(barcode,location);
		// QR codes are square modules with the quiet zone on all four sides. Other types are
		// full-height bars with the quiet zone only left and right: a 25-module QR with 0.5 mm
		// modules and 4 quiet modules is 16.5 mm square.
		boolean qr=barcode.type()==FixedDocument.BarcodeType.QR;double module=barcode.moduleMm(),quiet=barcode.quietModules()*module;
		double width=pattern.width()*module+2*quiet,height=qr?pattern.height()*module+2*quiet:barcode.heightMm();
		// A white box covering the symbol and its quiet zone is filled first, then all dark
		// modules are added as rectangles and filled black in one operation.
		bounds(page,options,barcode.x(),barcode.y(),width,height,0,location,layoutDiagnostics);rgb(cs,0xFFFFFF,false);
		box(cs,page,options,barcode.x(),barcode.y(),width,height);cs.fill();rgb(cs,0,false);
		for(int row=0;row<pattern.height();row++){
			checkCancelled(options);for(int col=0;col<pattern.width();col++)if(pattern.get(col,row))box(cs,page,options,barcode.x()+quiet+col*module,
				barcode.y()+(qr?quiet+row*module:0),module,qr?module:height);
		}
		cs.fill();
	}

	private static void bounds(FixedDocument.Page page,Options options,double x,double y,double width,double height,
			double strokeMm,String location,List<PdfDiagnostic> layoutDiagnostics){
		// The box is shifted by the offsets and grown by the stroke on every side, with a
		// tolerance of 1e-6 mm against the page edges.
		if(x+options.offsetXmm()-strokeMm<-1e-6||y+options.offsetYmm()-strokeMm<-1e-6
				||x+options.offsetXmm()+width+strokeMm>page.widthMm()+1e-6||y+options.offsetYmm()+height+strokeMm>page.heightMm()+1e-6)
			layoutIssue(options,layoutDiagnostics,"out-of-page",location,
				"Element including stroke and calibration is outside the physical page; content may be clipped");
	}

	private static void layoutIssue(Options options,List<PdfDiagnostic> diagnostics,String code,String location,String message){
		if(options.layoutPolicy()==LayoutPolicy.STRICT)throw error(code,location,message);
		// The location is expected as "page/N/id"; the limit of 3 keeps any slashes inside the id.
		// A diagnostic equal to one already collected is dropped.
		String[] parts=location.split("/",3);var diagnostic=new PdfDiagnostic(PdfDiagnostic.Severity.WARNING,
			"pdf.fixed."+code,Integer.parseInt(parts[1]),parts[2],null,message);if(!diagnostics.contains(diagnostic))diagnostics.add(diagnostic);
	}

	private static void box(PDPageContentStream cs,FixedDocument.Page p,Options o,double xmm,double ymm,double wmm,double hmm)
			throws IOException{cs.addRect(x(xmm,o),y(ymm+hmm,p,o),(float)(wmm*PT),(float)(hmm*PT));}
	private static float x(double xmm,Options o){return(float)((xmm+o.offsetXmm())*PT);}
	/**
	 * Flips from the top-down millimetre axis to PDF's bottom-up points, applying the calibration
	 * offset.
	 */
	private static float y(double ymm,FixedDocument.Page p,Options o){return(float)((p.heightMm()-ymm-o.offsetYmm())*PT);}
	/**
	 * Unpacks 0xRRGGBB into 0..1 components: 0xFF8000 gives 1, about 0.502 and 0.
	 */
	private static void rgb(PDPageContentStream cs,int rgb,boolean stroke)throws IOException{float r=((rgb>>16)&255)/255f,g=((rgb>>8)&255)/255f,
		bl=(rgb&255)/255f;if(stroke)cs.setStrokingColor(r,g,bl);else cs.setNonStrokingColor(r,g,bl);}
	private static FixedLayoutException error(String code,String location,String message){return new FixedLayoutException("pdf.fixed."+code,
		location,message);}

	/**
	 * Both the caller's flag and the thread interrupt status are polled; the interrupt status is
	 * left set.
	 */
	private static void checkCancelled(Options options){if(options.cancelled().getAsBoolean()||Thread.currentThread().isInterrupted())
		throw new CancellationException("Fixed PDF rendering cancelled");}
}
