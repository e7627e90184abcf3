/*
 * Stand-in for com.bric.plaf.BasicSpinningProgressBarUI, a library no package registry serves.
 * A progress bar drawn as a ring of spokes that turns while the bar is shown; the spokes are
 * painted in the bar's foreground color, the leading one fully opaque.
 */
package com.bric.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * installUI starts an 80 ms timer that advances the phase and repaints a showing bar, and
 * uninstallUI stops it. Each spoke fades by its age behind the phase: age 0 draws at alpha 255,
 * age 11 at 255 - 11*200/12 = 72.
 */
public class BasicSpinningProgressBarUI extends BasicProgressBarUI {

    private static final int SPOKES = 12;
    private final Timer timer = new Timer(80, e -> step());
    private int phase;

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        timer.start();
    }

    @Override
    public void uninstallUI(JComponent c) {
        timer.stop();
        super.uninstallUI(c);
    }

    private void step() {
        phase = (phase + 1) % SPOKES;
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.repaint();
        }
    }

    @Override
    public Dimension getPreferredSize(JComponent c) {
        return new Dimension(16, 16);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        JProgressBar bar = (JProgressBar) c;
        int size = Math.min(bar.getWidth(), bar.getHeight());
        if (size <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.translate(bar.getWidth() / 2.0, bar.getHeight() / 2.0);
            g2.setStroke(new BasicStroke(Math.max(1f, size / 10f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Color color = bar.getForeground();
            for (int i = 0; i < SPOKES; i++) {
                int age = (phase - i + SPOKES) % SPOKES;
                int alpha = 255 - age * 200 / SPOKES;
                g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
                double angle = 2 * Math.PI * i / SPOKES;
                double inner = size * 0.25;
                double outer = size * 0.45;
                g2.drawLine((int) Math.round(Math.cos(angle) * inner), (int) Math.round(Math.sin(angle) * inner),
                        (int) Math.round(Math.cos(angle) * outer), (int) Math.round(Math.sin(angle) * outer));
            }
        } finally {
            g2.dispose();
        }
    }
}
