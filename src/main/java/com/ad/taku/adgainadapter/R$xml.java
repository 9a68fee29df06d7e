/*
 * Holds two XML resource ids, 2132017152 and 2132017180, one for each prefix.
 */
package com.ad.taku.adgainadapter;

/** XML resources ({@code @xml/...}). */
public final class R$xml {
  private R$xml() {}

  public static int milavex_provider_paths = 2132017152;
  public static int sdm_file_paths = 2132017180;
}
