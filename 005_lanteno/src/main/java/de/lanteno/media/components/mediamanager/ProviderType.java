/*
 * Three provider variants, kept apart from the CloudService enum.
 */
package de.lanteno.media.components.mediamanager;

enum ProviderType {
    DROPBOX_PERSONAL, DROPBOX_BUSINESS, LUCID_LINK;
}
