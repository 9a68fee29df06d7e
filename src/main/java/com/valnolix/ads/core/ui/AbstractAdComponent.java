/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.valnolix.ads.core.ui;

public abstract class AbstractAdComponent {
}
