/*
 * Menu action that opens a fixed URL in the system's default browser through java.awt.Desktop.
 */
package de.lanteno.mediatool.menu;

import de.lanteno.ui.action.BaseAction;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;

import javax.swing.Icon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkAction extends BaseAction
{

  private static final Logger LOG = LoggerFactory.getLogger(LinkAction.class);
  private final String url;

  public LinkAction(String url)
  {
    this.url = url;
  }

  public LinkAction(String url, String name)
  {
    super(name);
    this.url = url;
  }

  public LinkAction(String url, String name, Icon icon)
  {
    super(name, icon);
    this.url = url;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try {
      Desktop.getDesktop().browse(new URI(url));
    } catch (Exception ex) {
      LOG.warn("Could not parse and open link {}", url);
    }
  }
}
