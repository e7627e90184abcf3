/*
 * License-dialog error state that passes its class's simple name as the state name, along with the
 * fixed text key LicenseDialog.JellyfishNotFound, to its base.
 */
package de.lanteno.mediatool.licensing;

class JellyfishNotFoundPage<C extends LicenseDialog<C>> extends AbstractLicenseErrorState<C> {
    static String name = JellyfishNotFoundPage.class.getSimpleName();
    public JellyfishNotFoundPage(String forwardTarget, String title, String quitLabel) {
        super(name, forwardTarget, title, "LicenseDialog.JellyfishNotFound", quitLabel);
    }
}
