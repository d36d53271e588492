/*
 * Plots a scrolling time series of the readings held by ReadingSink inside a JViewport, mapping
 * each sample index to an x pixel, while the toggles on MiviViaJFrame choose which columns are
 * drawn, in linear units or in decibels. On each paint, paintComponent widens the panel as data
 * arrives, calls updateScale to set the vertical scales and margins, works out which sample
 * indices are in view, and hands off to drawGraph. drawGraph then draws the frame, grid, time
 * ticks, curves, min/max lines and axis labels. zoomOut changes the x scale and leaves its scroll
 * for the next paint through scrollTarget and scrollPending. Mouse motion maps the pointer back to
 * a sample index and shows that sample's values in a small tooltip window.
 */
package mivivia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.UIManager;

public final class SpectrumPanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener {

    /**
     * Copy of the viewport's visible rectangle, refreshed on every paint; zoomOut reads it to keep
     * the view centred.
     */
    Rectangle viewBounds = new Rectangle();
    /**
     * Rectangle that zoomOut wants shown; paintComponent scrolls to it on the next paint, once
     * revalidate has given the panel its new preferred size.
     */
    Rectangle scrollTarget = new Rectangle();
    /**
     * Set by zoomOut and cleared by paintComponent after it scrolls to scrollTarget.
     */
    boolean scrollPending;
    /**
     * Multiplier in dbFactor·log10(v/max), set to 10 or 20 by updateScale in decibel mode.
     */
    private float dbFactor;
    /**
     * Sample count at the last width increase, so paintComponent re-lays out only when new samples
     * have arrived rather than on every repaint.
     */
    private int lastDataMax = 0;
    /**
     * Number of samples the initial width is sized for; at zoomX 16 that is one sample per pixel,
     * so 640 px of plot.
     */
    int binCount;
    // pixels per 16 samples; 0 means zoomDivisor samples per pixel
    int zoomX = 16;
    /**
     * Samples per pixel, used only while zoomX is 0.
     */
    private int zoomDivisor = 1;
    /**
     * updateScale rewrites leftMargin to fit the widest y-axis label, and paintComponent sets
     * rightMargin to 32 when the temperature axis is shown, else 8.
     */
    int leftMargin = 50;
    int rightMargin = 8;
    private int bottomMargin = 28;
    private int topMargin = 12;
    /**
     * Horizontal grid positions including the bottom and top edges: 11 positions give 10 equal
     * bands.
     */
    private int gridLineCount = 11;
    /**
     * Samples from firstIndex up to, but not including, lastIndex are the ones in view;
     * paintComponent sets these before calling drawGraph.
     */
    private int visibleCount;
    private int firstIndex;
    private int lastIndex;
    /**
     * Vertical scale of the non-temperature curves. In linear mode minLevel is 0 and maxLevel is
     * the rounded-up axis top. In decibel mode maxLevel is the raw ISO maximum, used as 0 dB, and
     * minLevel is the negative dB value at the bottom.
     */
    private float maxLevel;
    private float minLevel;
    /**
     * Temperature axis bounds in whole degrees, set by updateScale.
     */
    private float minRange;
    private float maxRange;
    /**
     * Graphics copy used during a paint; the level-line and marker helpers read its font size to
     * place their labels.
     */
    private Graphics2D paintGraphics;
    /**
     * printf pattern for the left axis labels, chosen by updateScale.
     */
    private String valueFormat;
    /**
     * Width and left x of the visible part of the panel; frame, grid and margin fills are offset
     * by viewX so they stay put while the curves scroll beneath them.
     */
    int viewWidth;
    int viewX;
    /**
     * Dash arrays for the grid stroke (dashPattern) and for the min/max line stroke (dotPattern).
     */
    private float[] dashPattern = {1.0F};
    private float[] dotPattern = {1.0F, 2.0F, 3.0F};
    /**
     * Window shown beside the pointer; updateTooltip fills the label with HTML and moves the
     * window on each mouse event.
     */
    private JWindow tooltipWindow;
    private JLabel tooltipLabel;
    /**
     * Pixel x of a press-and-drag selection inside the plot, or -1 when cleared.
     */
    private int dragStart;
    private int dragEnd;
    private Point lastPoint;
    private Stroke thinStroke;
    private Stroke thickStroke;
    private Stroke dashedStroke;
    private Stroke dottedStroke;
    /**
     * True until the first paint, which is the first time the viewport width is known and may
     * trigger one zoomOut.
     */
    private boolean initialLayout = true;

    /**
     * Sizes the panel for binCount samples at zoomX 16, which with the default margins is 50 + 8 +
     * 640 = 698 px wide and 440 px high. The tooltip window is owned by MiviViaJFrame.mainFrame.
     */
    public SpectrumPanel() {
        binCount = 640;
        
        setOpaque(true);
        setBackground(Color.BLACK);
        
        zoomX = 16;
        setPreferredSize(new Dimension(leftMargin 
                + rightMargin + (zoomX * binCount)/16, 440));

        // Sets margins and label formats before the first paint.
        updateScale();

        addMouseListener(this);
        addMouseMotionListener(this);

        tooltipWindow = new JWindow(MiviViaJFrame.mainFrame);
        tooltipWindow.setAlwaysOnTop(true);
        tooltipLabel = new JLabel();
        tooltipLabel.setHorizontalAlignment(JLabel.CENTER);
        tooltipLabel.setOpaque(true);
        tooltipLabel.setBackground(UIManager.getColor("ToolTip.background"));
        tooltipLabel.setBorder(UIManager.getBorder("ToolTip.border"));
        tooltipLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
        tooltipWindow.add(tooltipLabel);

        thinStroke = new BasicStroke(1.0F);
        thickStroke = new BasicStroke(2.0F);
        dashedStroke = new BasicStroke(1.0F, BasicStroke.CAP_BUTT, 
            BasicStroke.JOIN_MITER, 10.0F, dashPattern, 0.0F);
        dottedStroke = new BasicStroke(1.0F, BasicStroke.CAP_BUTT, 
            BasicStroke.JOIN_MITER, 10.0F, dotPattern, 0.0F);
        setFont(new Font("Tahoma", Font.PLAIN, 11));
    }

    /**
     * Layout work is done here before drawing, in a fixed order: first the width increase and any
     * pending scroll, then the view rectangle, then updateScale (which may change leftMargin), and
     * only then the visible index range that drawGraph relies on.
     */
    @Override
    protected final void paintComponent(Graphics g) {
        // Widens the panel when the data, at the current zoom, needs more than binCount pixels.
        // With zoomX 16 and binCount 640, widening starts at sample 641, and the width becomes the
        // margins plus count px.
        if (zoomX > 0) {
            if ((zoomX * ReadingSink.count) > (16 * binCount)
                    && ReadingSink.count != lastDataMax) {
                setPreferredSize(new Dimension(leftMargin + rightMargin + ((zoomX * ReadingSink.count)/16), getHeight()));
                revalidate();
                lastDataMax = ReadingSink.count;
            }
        } else if (ReadingSink.count > binCount * zoomDivisor
                && ReadingSink.count != lastDataMax) {
            // In divisor mode the data width is count / zoomDivisor rounded; for example, 30000
            // samples at divisor 32 give 938 px plus the margins.
            int width = (int) ((float) ReadingSink.count / zoomDivisor + 0.5F);
            setPreferredSize(new Dimension(leftMargin + rightMargin + width, getHeight()));
            revalidate();
            lastDataMax = ReadingSink.count;
        }

        super.paintComponent(g);

        // Done here, after revalidate in zoomOut has resized the panel, so the target lies within
        // the new width.
        if (scrollPending) {
            scrollRectToVisible(scrollTarget);
            scrollPending = false;
        }

        // The parent must be a JViewport, because its view rectangle supplies the scroll offset
        // used by every fixed element drawn below.
        viewBounds.setBounds(((JViewport) getParent()).getViewRect());
        viewWidth = viewBounds.width;
        viewX = viewBounds.x;
        // Drawing on a copy keeps the strokes and colours set by drawGraph from carrying over into
        // g.
        paintGraphics = (Graphics2D) g.create();
        
        updateScale();

        if (MiviViaJFrame.temperatureToggle.isSelected()) {
            rightMargin = 32;
        } else {
            rightMargin = 8;
        }

        // In divisor mode every sample is scanned from index 0; in zoom mode only the visible
        // slice is scanned.
        if (zoomX == 0) {
            firstIndex = 0;
            visibleCount = ReadingSink.count;
        } else {
            // Visible samples are the plot width times 16/zoomX, rounded, plus one while below
            // binCount, so that a partly visible sample at the right edge is still joined. For
            // example, a 700 px view with margins 50 and 8 at zoomX 32 gives 642/32·16 = 321, then
            // 322.
            visibleCount = (int) (((float) (viewWidth - leftMargin - rightMargin)/zoomX) * 16 + 0.5F);
            if (visibleCount < binCount) {
                visibleCount++;
            }
            // The first index is viewX·16/zoomX rounded up; for example, viewX 101 at zoomX 32
            // gives 1616/32 = 50 remainder 16, so 51.
            firstIndex = (16 * viewX) / zoomX;
            if ((16 * viewX) % zoomX != 0) {
                firstIndex++;
            }
        }
        lastIndex = firstIndex + visibleCount;

        drawGraph(paintGraphics, false);
        paintGraphics.dispose();

        // If binCount samples at one per pixel do not fit the plot width now known, the panel
        // zooms out once.
        if (initialLayout) {
            initialLayout = false;
            if (binCount > viewWidth - leftMargin - rightMargin) {
                zoomOut();
            }
        }

        // When the right edge of the view is within zoomX + 2 px of the panel's end, the view is
        // pinned there, so newly arriving samples stay in sight as the panel grows.
        if (getPreferredSize().width - (viewX + viewWidth) < zoomX + 2) {
            scrollRectToVisible(new Rectangle(getPreferredSize().width - viewWidth, 
                    viewBounds.y, viewBounds.width, 
                    viewBounds.height));
        }
    }

    /**
     * Draws in panel coordinates, using the indices, scales and margins from the most recent
     * paintComponent. With forPrint true the colours swap to black on white, and the background is
     * filled explicitly.
     */
    public final void drawGraph(Graphics2D g, boolean forPrint) {
        if (forPrint) {
            g.setColor(Color.WHITE);
            g.fillRect(viewX, 0, viewWidth, getHeight());
        }

        g.setColor(!forPrint ? Color.LIGHT_GRAY : Color.BLACK);

        g.drawRect(viewX + leftMargin, topMargin, viewWidth - leftMargin - rightMargin, 
                getHeight() - bottomMargin - topMargin);

        // Dashed lines at 1/10 to 9/10 of the plot height; i = 0 would be the bottom, and the
        // bottom and top are already the frame.
        g.setStroke(dashedStroke);
 
        for (int i = 1; i < gridLineCount - 1; i++) {
            g.drawLine(viewX + leftMargin, topMargin 
                    + (int) ((getHeight() - bottomMargin - topMargin) 
                    * (1.0D - (float) i / (gridLineCount - 1)) + 0.5D), 
                    viewX + viewWidth - 1 - rightMargin, topMargin 
                    + (int) ((getHeight() - bottomMargin - topMargin) 
                    * (1.0D - (float) i / (gridLineCount - 1)) + 0.5D));
        }

        // Ticks fall every 1024/zoomX samples, or every 64·zoomDivisor samples, which puts them 64
        // px apart either way; for example, at zoomX 32 there is a tick every 32 samples. Sample 0
        // gets no tick.
        for (int idx = firstIndex; idx < lastIndex; idx++) {
            if (idx != 0) {
                if ((zoomX > 0 && idx % (1024 / zoomX) == 0) 
                        || (zoomX == 0 && idx % (64 * zoomDivisor) == 0)) {
                    char[] timeChars;
                    char[] dateChars;
                    // Both labels come from the toString of column 1: characters 10 to the end
                    // give the time and characters 0 to 8 the date. A null value gives blank
                    // labels.
                    if (ReadingSink.value(idx, 1) != null) {
                        timeChars = ReadingSink.value(idx, 1).toString().substring(10, 
                                ReadingSink.value(idx, 1).toString().length()).toCharArray();
                        dateChars = ReadingSink.value(idx, 1).toString().substring(0, 8).toCharArray();
                    } else {
                        timeChars = " ".toCharArray();
                        dateChars = " ".toCharArray();
                    }

                    // The tick x is leftMargin plus the sample's absolute pixel position. Each
                    // label is shifted left by a quarter of its length times the font size to
                    // centre it, with the time on the first row under the plot and the date on the
                    // second.
                    g.drawLine(leftMargin + (zoomX > 0 ? (idx * zoomX)/16 : 
                            idx / zoomDivisor), topMargin, leftMargin 
                            + (zoomX > 0 ? (idx * zoomX)/16 : idx / zoomDivisor), 
                            getHeight() - 1 - bottomMargin);
                    g.drawChars(timeChars, 0, timeChars.length, leftMargin + (zoomX > 0 ? 
                            (idx * zoomX)/16 : idx / zoomDivisor) - (int) (0.25F * timeChars.length * g.getFont().getSize()), 
                            getHeight() - 1 - bottomMargin + g.getFont().getSize() + 3);
                    g.drawChars(dateChars, 0, dateChars.length, leftMargin + (zoomX > 0 ? 
                            (idx * zoomX)/16 : idx / zoomDivisor) - (int) (0.25F * dateChars.length * g.getFont().getSize()), 
                            getHeight() - 1 - bottomMargin + g.getFont().getSize() + g.getFont().getSize() + 3);
                }
            }
        }

        // Temperature uses the right-hand minRange to maxRange scale rather than the level scale.
        if (MiviViaJFrame.temperatureToggle.isSelected()) {
            g.setColor(Color.RED);
            g.setStroke(thinStroke);
            float high = maxRange;
            float low = minRange;
            // A high of 0 becomes 1, and a high at or below low becomes low + 1, so high − low is
            // never zero; drawCurve and drawMarker apply the same guard.
            if (visibleCount > 1) {
                if (high == 0) {
                    high = 1;
                }
                if (high <= low) {
                    high = low + 1;
                }
                // Starting one index before firstIndex draws the segment that enters from the left
                // edge; the last segment reads index lastIndex. Values at or below -500 break the
                // line.
                for (int idx = firstIndex > 0 ? firstIndex - 1 : firstIndex; idx < lastIndex; idx++) {
                    float t1 = (Float) ReadingSink.value(idx, 7);
                    float t2 = (Float) ReadingSink.value(idx + 1, 7);
                    // values at or below -500 mark missing temperature readings
                    if (t1 > -500.0F && t2 > -500.0F) {
                        g.drawLine(leftMargin + (zoomX > 0 ? (idx * zoomX)/16 : idx / zoomDivisor), 
                                topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                                * (1.0D - (t1 - low)/(high - low)) + 0.5D), 
                                leftMargin + (zoomX > 0 ? ((idx + 1) * zoomX)/16 : (idx + 1)/zoomDivisor), 
                                topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                                * (1.0D - (t2 - low)/(high - low)) + 0.5D));
                        // Points are circled once zoomX exceeds 64, that is, more than 4 px per
                        // sample.
                        if (zoomX > 64) {
                            g.drawOval(leftMargin + (idx * zoomX)/16 - 2, 
                                    topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                                    * (1.0D - (t1 - low)/(high - low)) + 0.5D) - 2, 4, 4);
                        }
                    }
                }
            }
            g.setStroke(dottedStroke);
            if (MiviViaJFrame.maxToggle.isSelected()) {
                drawMarker(ReadingSink.maxTemperature(), maxRange, minRange, true, g);
            }

            if (MiviViaJFrame.minToggle.isSelected()) {
                drawMarker(ReadingSink.minTemperature(), maxRange, minRange, false, g);
            }
        }

        // Curves are drawn in the order Z, Y, X, ISO, average, so later ones lie on top. The last
        // argument to drawLevelLine is a label slot, 4 down to 0, that spaces their value labels
        // apart; it is not the data column.
        if (MiviViaJFrame.zToggle.isSelected()) {
            g.setColor(Color.MAGENTA);
            g.setStroke(thinStroke);
            drawCurve(4, maxLevel, minLevel, g);
            g.setStroke(dottedStroke);
            if (MiviViaJFrame.maxToggle.isSelected()) {
                drawLevelLine(ReadingSink.maxZ(), maxLevel, 4, g);
            }
            if (MiviViaJFrame.minToggle.isSelected()) {
                drawLevelLine(ReadingSink.minZ(), maxLevel, 4, g);
            }
        }

        if (MiviViaJFrame.yToggle.isSelected()) {
            g.setColor(Color.PINK);
            g.setStroke(thinStroke);
            drawCurve(3, maxLevel, minLevel, g);
            g.setStroke(dottedStroke);
            if (MiviViaJFrame.maxToggle.isSelected()) {
                drawLevelLine(ReadingSink.maxY(), maxLevel, 3, g);
            }
            if (MiviViaJFrame.minToggle.isSelected()) {
                drawLevelLine(ReadingSink.minY(), maxLevel, 3, g);
            }
        }

        if (MiviViaJFrame.xToggle.isSelected()) {
            g.setColor(Color.CYAN);
            g.setStroke(thinStroke);
            drawCurve(2, maxLevel, minLevel, g);
            g.setStroke(dottedStroke);
            if (MiviViaJFrame.maxToggle.isSelected()) {
                drawLevelLine(ReadingSink.maxX(), maxLevel, 2, g);
            }
            if (MiviViaJFrame.minToggle.isSelected()) {
                drawLevelLine(ReadingSink.minX(), maxLevel, 2, g);
            }
        }

        if (MiviViaJFrame.isoToggle.isSelected()) {
            g.setColor(Color.GREEN);
            g.setStroke(thickStroke);
            drawCurve(5, maxLevel, minLevel, g);
            g.setStroke(dottedStroke);
            if (MiviViaJFrame.maxToggle.isSelected()) {
                drawLevelLine(ReadingSink.maxIso(), maxLevel, 1, g);
            }
            if (MiviViaJFrame.minToggle.isSelected()) {
                drawLevelLine(ReadingSink.minIso(), maxLevel, 1, g);
            }
        }

        if (MiviViaJFrame.averageToggle.isSelected()) {
            g.setColor(Color.ORANGE);
            g.setStroke(thickStroke);
            drawCurve(6, maxLevel, minLevel, g);
            g.setStroke(dottedStroke);
            if (MiviViaJFrame.maxToggle.isSelected()) {
                drawLevelLine(ReadingSink.maxAverage(), maxLevel, 0, g);
            }
            if (MiviViaJFrame.minToggle.isSelected()) {
                drawLevelLine(ReadingSink.minAverage(), maxLevel, 0, g);
            }
        }

        // Filling both margins with the background hides segments and ticks that extend past the
        // plot edges, since the loops start one sample early and the visible slice is rounded.
        g.setColor(!forPrint ? Color.BLACK : Color.WHITE);
        g.fillRect(viewX, topMargin, leftMargin, getHeight());
        g.fillRect(viewX + viewWidth - rightMargin + 1, topMargin, rightMargin, getHeight());

        g.setColor(!forPrint ? Color.LIGHT_GRAY : Color.BLACK);
        // Labels cover i = 0 to 9, and the top line gets none, leaving room for the unit legend.
        // Nothing is labelled until there is at least one sample.
        for (int i = 0; i < gridLineCount - 1; i++) {
            char[] labelChars;
            if (ReadingSink.count > 0) {
                // A dB label is −(10 − i)·(−minLevel/10); for example, with minLevel −50, i = 1
                // gives −45 and i = 9 gives −5. The bottom line stays blank.
                if (MiviViaJFrame.decibelToggle.isSelected()) {
                    if (i > 0) {
                        labelChars = String.format(valueFormat, 
                                (int) (-(gridLineCount - 1 - i) 
                                * (-minLevel/10.0D))).toCharArray();
                    } else {
                        labelChars = " ".toCharArray();
                    }

                } else {
                    // Linear labels are maxLevel·i/10, and replacing commas forces a dot where the
                    // locale's decimal mark is a comma.
                    labelChars = String.format(valueFormat, 
                            maxLevel * i/(gridLineCount - 1)).replace(',', '.').toCharArray();
                }

                g.drawChars(labelChars, 0, labelChars.length, viewX + 3, topMargin 
                        + (int) ((getHeight() - bottomMargin - topMargin) 
                        * (1.0D - (float) i / (gridLineCount - 1)) + 0.5D) 
                        + g.getFont().getSize()/2 - 1);
            }
        }

        char[] legend;
        if (MiviViaJFrame.decibelToggle.isSelected()) {
            legend = "dB".toCharArray();
        } else {
            // Any '$' in the unit label is drawn as '2'.
            legend = ProbeMonitor.UNIT_LABELS[ReadingSink.displayUnit].replace('$','2').toCharArray();
        }
        g.drawChars(legend, 0, legend.length, viewX + 3, g.getFont().getSize());

        // Right-axis labels step from minRange to maxRange in tenths; for example, 15 to 29 gives
        // 15.0, 16.4, …, 27.6.
        if (MiviViaJFrame.temperatureToggle.isSelected()) {
            for (int i = 0; i < gridLineCount - 1; i++) {
                char[] labelChars = String.format("%3.1f", 
                        minRange + 
                        (maxRange - minRange) * i/(gridLineCount - 1)).replace(',', '.').toCharArray();
                g.drawChars(labelChars, 0, labelChars.length, viewX + viewWidth 
                        - rightMargin + 3, topMargin 
                        + (int) ((getHeight() - bottomMargin - topMargin) 
                        * (1.0D - (float) i/(gridLineCount - 1)) + 0.5D) 
                        + g.getFont().getSize()/2 - 1);
            }

            char[] unitChars;
            // temperatureUnit 0 is labelled Celsius, and any other value Fahrenheit.
            if (MiviViaJFrame.temperatureUnit == 0) {
                unitChars = "°C".toCharArray();
            } else {
                unitChars = "°F".toCharArray();
            }
            g.drawChars(unitChars, 0, unitChars.length, viewX + viewWidth - rightMargin, g.getFont().getSize());
        }
    }
    
    /**
     * Joins consecutive samples of one data column with line segments, skipping any pair where
     * either value is negative. In decibel mode a value becomes dbFactor·log10(v/max), clamped up
     * to min, with 0 dB at the top; with min −60, a value at −30 dB lands halfway down. A zero
     * value gives negative infinity and is therefore drawn at the bottom. Segments with an end
     * above the top margin, meaning above max, are left out.
     */
    private void drawCurve(int column, float max, float min, Graphics2D g2) {
        float v1;
        float v2;
        if (visibleCount > 1) {
            float high = max;
            float low = min;
            if (high == 0) {
                high = 1;
            }
            if (high <= low) {
                high = low + 1;
            }
            for (int idx = firstIndex > 0 ? firstIndex - 1 : firstIndex; idx < lastIndex; idx++) {
                v1 = (Float) ReadingSink.value(idx, column);
                v2 = (Float) ReadingSink.value(idx + 1, column);
                if (MiviViaJFrame.decibelToggle.isSelected()) {
                    if (!(v1 >= 0 && v2 >= 0)) {
                        continue;
                    }
                    float v1Db = (float) (dbFactor * Math.log10(v1/high));
                    float v2Db = (float) (dbFactor * Math.log10(v2/high));
                    if (v1Db < low) {
                        v1Db = low;
                    }
                    if (v2Db < low) {
                        v2Db = low;
                    }

                    int py1 = topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                            * (1.0D - (v1Db - low)/-low) + 0.5D);
                    int py2 = topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                            * (1.0D - (v2Db - low)/-low) + 0.5D);
                    if (py1 < topMargin || py2 < topMargin) {
                        continue;
                    }
                    g2.drawLine(leftMargin + (zoomX > 0 ? (idx * zoomX)/16 : idx / zoomDivisor), py1, 
                            leftMargin + (zoomX > 0 ? ((idx + 1) * zoomX)/16 : (idx + 1)/zoomDivisor), py2);
                    if (zoomX > 64) {
                        g2.drawOval(leftMargin + (idx * zoomX)/16 - 2, py1 - 2, 4, 4);
                    }
                } else {
                    if (!(v1 >= 0 && v2 >= 0)) {
                        continue;
                    }
                    int py1 = topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                            * (1.0D - (v1 - low)/(high - low)) + 0.5D);
                    int py2 = topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                            * (1.0D - (v2 - low)/(high - low)) + 0.5D);
                    if (py1 < topMargin || py2 < topMargin) {
                        continue;
                    }
                    g2.drawLine(leftMargin + (zoomX > 0 ? (idx * zoomX)/16 : idx / zoomDivisor), py1, 
                            leftMargin + (zoomX > 0 ? ((idx + 1) * zoomX)/16 : (idx + 1)/zoomDivisor), py2);
                    if (zoomX > 64) {
                        g2.drawOval(leftMargin + (idx * zoomX)/16 - 2, py1 - 2, 4, 4);
                    }
                }
            }
        }
    }

    /**
     * Draws a horizontal line across the plot at level and writes its value at an x offset of
     * column·10·font size. In dB mode only levels from just above minLevel up to 0 dB are drawn,
     * because level 0 maps to minLevel and negative levels to below it, so neither passes the
     * levelDb > low test. In linear mode the y is 1 − level/max, since that scale starts at 0; the
     * max argument is used only here.
     */
    private void drawLevelLine(float level, float max, int column, Graphics2D g2) {
        if (visibleCount > 1) {
            if (MiviViaJFrame.decibelToggle.isSelected()) {
                float high = maxLevel;
                float low = minLevel;
                if (high == 0) {
                    high = 1;
                }
                if (high <= low) {
                    high = low + 1;
                }
                float levelDb;
                if (level > 0) {
                    levelDb = (float) (dbFactor * Math.log10(level/high));
                } else if (level == 0) {
                    levelDb = minLevel;
                } else {
                    levelDb = minLevel - 1;
                }

                if (levelDb > low && levelDb <= 0) {
                    int py = topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                            * (1.0D - (levelDb - low)/-low) + 0.5D);
                    if (py >= topMargin) {
                        g2.drawLine(viewX + leftMargin, py, viewX + viewWidth - rightMargin, py);
                        char[] chars = String.format("%.1f", levelDb).toCharArray();
                        g2.drawChars(chars, 0, chars.length, viewX + leftMargin + 5 
                                + column * 10 * paintGraphics.getFont().getSize(), py);
                    }
                }
            } else {
                if (level >= 0) {
                    int py = topMargin + (int) ((getHeight() - bottomMargin - topMargin) * 
                            (1.0D - level / max) + 0.5D);
                    if (py >= topMargin) {
                        g2.drawLine(viewX + leftMargin, py, viewX + viewWidth - rightMargin, py);
                        char[] chars = Units.format(level, ReadingSink.displayUnit).toCharArray();
                        g2.drawChars(chars, 0, chars.length, viewX + leftMargin 
                                + 5 + column * 10 * paintGraphics.getFont().getSize(), py);
                    }
                }
            }
        }
    }

    /**
     * Draws a min or max line at level on the minRange to maxRange temperature scale, skipping
     * levels at or below -500. The value is printed 50 font sizes to the right, above the line for
     * the upper marker and below it for the lower one.
     */
    private void drawMarker(float level, float max, float min, boolean upper, Graphics2D g2) {
        if (visibleCount > 1) {
            float high = max;
            float low = min;
            if (high == 0) {
                high = 1;
            }
            if (high <= low) {
                high = low + 1;
            }
            if (level > -500.0F) {
                g2.drawLine(viewX + leftMargin, topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                        * (1.0D - (level - low)/(high - low)) + 0.5D), viewX + viewWidth - rightMargin, 
                        topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                        * (1.0D - (level - low)/(high - low)) + 0.5D));
                g2.drawChars(Float.toString(level).toCharArray(), 0, 
                        Float.toString(level).toCharArray().length, viewX + leftMargin + 5 
                        + 50 * paintGraphics.getFont().getSize(), 
                        topMargin + (int) ((getHeight() - bottomMargin - topMargin) 
                        * (1.0D - (level - low)/(high - low)) + 0.5D) 
                        + (upper ? -3 : paintGraphics.getFont().getSize() + 1));
            }
        }
    }

    /**
     * Halves zoomX, down to 1, while keeping the view centre: the new x is old x/2 − width/4, so x
     * 1000 with width 600 (centre 1300) gives 350, whose centre is 650. Once zoomX is 1, and only
     * if count/16 exceeds the plot width, it switches to divisor mode with zoomDivisor =
     * count/plotWidth + 1; for example, 20000 samples over 642 px give 32, which is 625 px.
     */
    public final void zoomOut() {

        if (zoomX > 1) {
            zoomX >>= 1;
            scrollTarget.setBounds((int) (viewBounds.x/2.0D 
                    - viewBounds.width/4.0D), viewBounds.y - viewBounds.height, 
                    viewBounds.width, viewBounds.height);
            setPreferredSize(new Dimension(leftMargin + rightMargin + (zoomX * binCount)/16, 
                    getPreferredSize().height));
            // The scroll is left to the next paint via scrollPending.
            scrollPending = true;
            revalidate();
            repaint();
        } else if (ReadingSink.count/16 > viewWidth - leftMargin - rightMargin) {
            zoomX = 0;
            zoomDivisor = (ReadingSink.count/(viewWidth - leftMargin - rightMargin)) + 1;
            setPreferredSize(new Dimension(leftMargin + rightMargin + binCount/zoomDivisor + 1, 
                    getPreferredSize().height));
            scrollPending = true;
            revalidate();
            repaint();
        }
    }

    /**
     * Reverses the sample-to-pixel mapping for pointers between the plot's left and right edges in
     * the current view. The index is 16·(x − leftMargin)/zoomX rounded, so x 150 with leftMargin
     * 50 at zoomX 32 gives sample 50; in divisor mode it is (x − leftMargin)·zoomDivisor. An index
     * outside 0 to count − 1 hides the tooltip.
     */
    private void updateTooltip(Point p) {
        int idx = p.x >= viewX + leftMargin && p.x <= viewX + viewWidth - rightMargin 
                ? (zoomX > 0 ? (int) ((float) (16 * (p.x - leftMargin))/zoomX + 0.5F) 
                : (int) ((p.x - leftMargin) * zoomDivisor + 0.5F)) : -1;
        idx = idx >= 0 && idx < ReadingSink.count ? idx : -1;

        if (idx < 0) {
            hideTooltip();
        } else {

            // In dB mode every column, X, Y and Z included, is shown relative to
            // ReadingSink.maxIso(), and a negative average shows "n/a". Non-breaking spaces keep
            // each HTML line from wrapping.
            if (MiviViaJFrame.decibelToggle.isSelected()) {
                tooltipLabel.setText("<HTML><i>Time:</i>\u00A0" 
                        + ReadingSink.value(idx, 1).toString().substring(10, 
                        ReadingSink.value(idx, 1).toString().length()) + '\u00A0' 
                        + "<BR><i>Date:</i>\u00A0" + ReadingSink.value(idx, 1).toString().substring(0, 8) + '\u00A0' 
                        + (MiviViaJFrame.isoToggle.isSelected() ? "<BR>\u00A0<i>ISO:</i>\u00A0" 
                        + String.format("%.1f", (float) (dbFactor 
                        * Math.log10((Float) ReadingSink.value(idx, 5)/ReadingSink.maxIso())))
                        .replace(',', '.') + '\u00A0' + "dB" + '\u00A0' : "") 
                        + (MiviViaJFrame.averageToggle.isSelected() ? "<BR>\u00A0<i>AVG:</i>\u00A0" 
                        + ((Float) ReadingSink.value(idx, 6) >= 0 ? String.format("%.1f", 
                        (float) (dbFactor 
                        * Math.log10((Float) ReadingSink.value(idx, 6)/ReadingSink.maxIso())))
                        .replace(',', '.') + '\u00A0' + "dB" + '\u00A0' : "n/a\u00A0") : "") 
                        + (MiviViaJFrame.xToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0" 
                        + String.format("%.1f", (float) (dbFactor 
                        * Math.log10((Float) ReadingSink.value(idx, 2)/ReadingSink.maxIso())))
                        .replace(',', '.') + '\u00A0' + "dB" + '\u00A0' : "") 
                        + (MiviViaJFrame.yToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0" 
                        + String.format("%.1f", (float) (dbFactor 
                        * Math.log10((Float) ReadingSink.value(idx, 3)/ReadingSink.maxIso())))
                        .replace(',', '.') + '\u00A0' + "dB" + '\u00A0' : "") 
                        + (MiviViaJFrame.zToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0" 
                        + String.format("%.1f", (float) (dbFactor 
                        * Math.log10((Float) ReadingSink.value(idx, 4)/ReadingSink.maxIso())))
                        .replace(',', '.') + '\u00A0' + "dB" + '\u00A0' : "") 
                        + (MiviViaJFrame.temperatureToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0" 
                        + String.format("%.1f", ReadingSink.value(idx, 7)) + '\u00A0' 
                        + (MiviViaJFrame.temperatureUnit == 0 ? "°C" : "°F") + '\u00A0' : "") 
                        + "</HTML>");

            } else {
                tooltipLabel.setText("<HTML><i>Time:</i>\u00A0" 
                        + ReadingSink.value(idx, 1).toString().substring(10, 
                        ReadingSink.value(idx, 1).toString().length()) + '\u00A0' 
                        + "<BR><i>Date:</i>\u00A0" + ReadingSink.value(idx, 1).toString().substring(0, 8) + '\u00A0' 
                        + (MiviViaJFrame.isoToggle.isSelected() ? "<BR>\u00A0<i>ISO:</i>\u00A0" 
                        + Units.format((Float) ReadingSink.value(idx, 5), 
                        ReadingSink.displayUnit) + '\u00A0' 
                        + ProbeMonitor.UNIT_LABELS[ReadingSink.displayUnit].replace('$','2') + '\u00A0' : "") 
                        + (MiviViaJFrame.averageToggle.isSelected() ? "<BR>\u00A0<i>AVG:</i>\u00A0" 
                        + ((Float) ReadingSink.value(idx, 6) >= 0 ? Units.format((Float) ReadingSink.value(idx, 6), 
                        ReadingSink.displayUnit) + '\u00A0' 
                        + ProbeMonitor.UNIT_LABELS[ReadingSink.displayUnit].replace('$','2') + '\u00A0' : "n/a\u00A0") : "") 
                        + (MiviViaJFrame.xToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>X:</i>\u00A0" 
                        + Units.format((Float) ReadingSink.value(idx, 2), 
                        ReadingSink.displayUnit)  + '\u00A0' 
                        + ProbeMonitor.UNIT_LABELS[ReadingSink.displayUnit].replace('$','2') + '\u00A0' : "") 
                        + (MiviViaJFrame.yToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Y:</i>\u00A0" 
                        + Units.format((Float) ReadingSink.value(idx, 3), 
                        ReadingSink.displayUnit) + '\u00A0' 
                        + ProbeMonitor.UNIT_LABELS[ReadingSink.displayUnit].replace('$','2') + '\u00A0' : "") 
                        + (MiviViaJFrame.zToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>Z:</i>\u00A0" 
                        + Units.format((Float) ReadingSink.value(idx, 4), 
                        ReadingSink.displayUnit) + '\u00A0' 
                        + ProbeMonitor.UNIT_LABELS[ReadingSink.displayUnit].replace('$','2') + '\u00A0' : "") 
                        + (MiviViaJFrame.temperatureToggle.isSelected() ? "<BR>\u00A0\u00A0\u00A0<i>T:</i>\u00A0" 
                        + String.format("%.1f", ReadingSink.value(idx, 7)) + '\u00A0' 
                        + (MiviViaJFrame.temperatureUnit == 0 ? "°C" : "°F") + '\u00A0' : "") 
                        + "</HTML>");
            }
            // The window goes 16 px right of and below the pointer in screen coordinates, after
            // pack has sized it to the new text.
            p.x += getLocationOnScreen().x + 16;
            p.y += getLocationOnScreen().y + 16;
            tooltipWindow.pack();
            tooltipWindow.setLocation(p);
            tooltipWindow.setVisible(true);
            repaint();
        }
    }

    /**
     * dispose releases the window, and the next updateTooltip shows it again through pack and
     * setVisible.
     */
    private void hideTooltip() {
        tooltipWindow.dispose();
        repaint();
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    /**
     * A press inside the plot, in panel coordinates, starts a selection at that x and repaints
     * only if the position changed; a press anywhere else clears the selection to -1.
     */
    @Override
    public final void mousePressed(MouseEvent e) {
        lastPoint = e.getPoint();
        if (lastPoint.x >= leftMargin && lastPoint.x <= getWidth() - 1 - rightMargin 
                && lastPoint.y >= topMargin && lastPoint.y <= getHeight() - 1 - bottomMargin) {
            if (dragStart == lastPoint.x && dragEnd == lastPoint.x) {
                return;
            }
            dragStart = lastPoint.x;
            dragEnd = lastPoint.x;
            repaint();
            return;
        }
        if (dragStart != -1 || dragEnd != -1) {
            dragEnd = -1;
            dragStart = -1;
            repaint();
        }
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
        updateTooltip(e.getPoint());
    }

    @Override
    public final void mouseExited(MouseEvent e) {
        hideTooltip();
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
        updateTooltip(e.getPoint());
        // A drag whose press began outside the plot keeps the selection cleared, since dragStart
        // is then -1 or left of the margin; otherwise dragEnd follows the pointer while it stays
        // inside the plot.
        if (dragStart < leftMargin) {
            dragStart = -1;
            dragEnd = -1;
        } else {
            lastPoint = e.getPoint();
            if (lastPoint.x >= leftMargin && lastPoint.x <= getWidth() - 1 - rightMargin 
                    && lastPoint.y >= topMargin && lastPoint.y <= getHeight() - 1 - bottomMargin) {
                dragEnd = lastPoint.x;
                repaint();
            }
        }
    }

    @Override
    public final void mouseMoved(MouseEvent e) {
        updateTooltip(e.getPoint());
    }

    @Override
    public final void mouseWheelMoved(MouseWheelEvent e) {
        
    }

    /**
     * Runs on every paint and derives both vertical scales and the left margin from ReadingSink.
     * Temperature bounds centre on the midpoint with a half-span of 2, 7, or range/2 + 5 degrees,
     * doubled when temperatureUnit is 1, and rounded to whole numbers. For example, min 20 and max
     * 24 give av 22 and range 4, so 15 to 29, or 8 to 36 with the doubled span.
     */
    public final void updateScale() {
        float av = (ReadingSink.maxTemperature() + ReadingSink.minTemperature())/2;
        float range = ReadingSink.maxTemperature() - ReadingSink.minTemperature();
        if (range < 1.0F) {
            maxRange = (int) (av + 2.0F * (MiviViaJFrame.temperatureUnit + 1) + 0.5F);
            minRange = (int) (av - 2.0F * (MiviViaJFrame.temperatureUnit + 1) + 0.5F);
        } else if (range < 10.0F) {
            maxRange = (int) (av + 7.0F * (MiviViaJFrame.temperatureUnit + 1) + 0.5F);
            minRange = (int) (av - 7.0F * (MiviViaJFrame.temperatureUnit + 1) + 0.5F);
        } else {
            maxRange = (int) (av + (range/2.0F + 5.0F) * (MiviViaJFrame.temperatureUnit + 1) + 0.5F);
            minRange = (int) (av - (range/2.0F + 5.0F) * (MiviViaJFrame.temperatureUnit + 1) + 0.5F);
        }
    
        // In linear mode the axis runs from 0 to maxIso rounded up to the next step of its leading
        // power of ten.
        if (!MiviViaJFrame.decibelToggle.isSelected()) {
            minLevel = 0.0F;
            maxLevel = ReadingSink.maxIso();
            // When maxIso is 0, the value 0.005 is used only to choose the exponent, −3; the
            // rounding below still reads maxIso, giving an axis top of 0.001, a margin of 42 and
            // "%.4f".
            if (maxLevel == 0) {
                maxLevel = 0.005F;
            }
            if (maxLevel < 1.0F) {
                int exponent = (int) (Math.log10(maxLevel) - 1.0D);
                // Rounds maxLevel up to the next whole step at the chosen power of ten. For
                // example, maxIso 0.0347 gives exponent = (int)(-1.46 - 1) = -2, and so
                // (int)(3.47 + 1) * 0.01 = 0.04.
                maxLevel = ((int) (ReadingSink.maxIso()/(float) Math.pow(10.0D, 
                        exponent) + 1) * (float) Math.pow(10.0D, exponent));
                // The left margin and decimal count grow with the number of fractional digits. For
                // exponent = -2 that is a margin of 36 px and the format "%.3f".
                leftMargin = (-exponent + 4) * 6;
                valueFormat = "%." + (-exponent + 1) + 'f';
            } else {
                // The result is always strictly above maxIso, so an exact 100 becomes 200.
                int exponent = (int) Math.log10(maxLevel);
                // For maxIso 347, exponent = 2 and the axis top becomes (int)(3.47 + 1) * 100 = 400.
                maxLevel = ((int) (ReadingSink.maxIso()/(float) Math.pow(10.0D, 
                        exponent) + 1) * (float) Math.pow(10.0D, exponent));
                // Values between 1 and 10 get one decimal place; larger values are whole numbers
                // with 6 px per digit, so exponent 2 gives 24 px.
                if (exponent == 0) {
                    leftMargin = 24;
                    valueFormat = "%.1f";
                } else {
                    leftMargin = (exponent + 2) * 6;
                    valueFormat = "%.0f";
                }
            }
        } else {
            // power quantities use 10·log10, amplitude quantities 20·log10
            if (Units.symbol(ReadingSink.sensorUnit).endsWith("2")) {
                dbFactor = 10;
            } else {
                dbFactor = 20;
            }

            // In dB mode maxLevel stays the raw maximum, used as 0 dB. The bottom is the min/max
            // ratio in dB, pushed down to the next multiple of 10 strictly below and capped at
            // −100; a ratio of 0.01 at factor 20 is −40, which gives −50. A min or max at or below
            // 0 gives −100.
            maxLevel = ReadingSink.maxIso();
            minLevel = ReadingSink.minIso();

            if (maxLevel <= 0 || minLevel <= 0) {
                minLevel = -100;
            } else {
                minLevel = (float) (dbFactor 
                        * Math.log10(ReadingSink.minIso()/ReadingSink.maxIso()));
                minLevel = ((((int) -minLevel) / 10) + 1) * -10;
                if (minLevel < -100) {
                    minLevel = -100;
                }
            }
            // dB labels are whole numbers, so a fixed 21 px margin fits them.
            leftMargin = 21;
            valueFormat = "%d";
        }
    }
}
