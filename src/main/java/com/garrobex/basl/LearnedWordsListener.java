package com.garrobex.basl;

import java.util.List;

/**
 * Interface whose {@link #complete(List)} method is called once the learned words
 * have been retrieved.
 */
public interface LearnedWordsListener {
  /**
   * Called on the background thread LearnedWordsUtil starts, not the caller's.
   */
  void complete(List<String> words);
}
