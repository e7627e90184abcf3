/*
 * When the license dialog opens, its OK button is disabled until validation enables it, and the
 * dialog is centred on the screen.
 */
package de.lanteno.mediatool;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class LicenseWindowListener extends WindowAdapter {
	
	final LicenseDialog dialog;
	
    LicenseWindowListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}
    
    @Override
    public void windowOpened(WindowEvent e) {
    	dialog.setOkEnabled(false);
        dialog.setLocationRelativeTo(null);
    }
    
}
