package de.lanteno.media.components.archiware;

/**
 * The name and description of one archive plan, as listed by Archiver.listPlans.
 */
public class ArchivePlan {
  private final String name;
  private final String description;

  public ArchivePlan(String name, String description) {
    this.name = name;
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
