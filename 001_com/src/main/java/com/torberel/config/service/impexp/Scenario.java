package com.torberel.config.service.impexp;

/**
 * This class provides possible scenarios in the id of import
 * 
 */
public final class Scenario
{

  /**
   * The name is a Scenario's only state. Each getter and its matching isXxx check must use the
   * same constant.
   */
  private static final String STANDARD = "STANDARD";
  private static final String MASS_IMPORT_META_ONLY = "MASS_IMPORT_META_ONLY";
  private static final String MASS_IMPORT_DATA_ONLY = "MASS_IMPORT_DATA_ONLY";

  /**
   * These shared instances are created on first request without locking. Concurrent first calls
   * may build separate objects, so compare scenarios with the isXxx methods, not by reference.
   */
  private static Scenario STANDART_SCENARIO = null;
  private static Scenario IMPORT_META_ONLY_SCENARIO = null;
  private static Scenario IMPORT_DATA_ONLY_SCENARIO = null;

  private String name = null;

  /**
   * Constructor is private
   * defaults exists in the class
   * 
   */
  private Scenario(String name)
  {
    // The constructor is private and only ever receives one of the three constants. The name is
    // therefore never null, and the equals checks below cannot throw.
    this.name = name;
  }

  /**
   * returns a standart scenario
   */
  public static Scenario getStandartScenario()
  {
    if (STANDART_SCENARIO == null)
    {
      STANDART_SCENARIO = new Scenario(STANDARD);
    }
    return STANDART_SCENARIO;
  }

  /**
   * returns a metadata only scenario
   */
  public static Scenario getImportMetaOnlyScenario()
  {
    if (IMPORT_META_ONLY_SCENARIO == null)
    {
      IMPORT_META_ONLY_SCENARIO = new Scenario(MASS_IMPORT_META_ONLY);
    }
    return IMPORT_META_ONLY_SCENARIO;
  }

  /**
   * returns a data only scenario
   */
  public static Scenario getImportDataOnlyScenario()
  {
    if (IMPORT_DATA_ONLY_SCENARIO == null)
    {
      IMPORT_DATA_ONLY_SCENARIO = new Scenario(MASS_IMPORT_DATA_ONLY);
    }
    return IMPORT_DATA_ONLY_SCENARIO;
  }

  /**
   * checks if this is standart scenario
   * @return true id this is standart scenario, false otherwise
   */
  public boolean isStandartScenario()
  {
    boolean result = false;
    if (this.name.equals(STANDARD))
    {
      result = true;
    }
    return result;
  }

  /**
   * checks if this is metadata only scenario
   * @return true id this is metadata only scenario, false otherwise
   */
  public boolean isMassImportMetaOnlyScenarion()
  {
    boolean result = false;
    if (this.name.equals(MASS_IMPORT_META_ONLY))
    {
      result = true;
    }
    return result;
  }

  /**
   * checks if this is data only scenario
   * @return true id this is data only scenario, false otherwise
   */
  public boolean isMassImportDataOnlyScenarion()
  {
    boolean result = false;
    if (this.name.equals(MASS_IMPORT_DATA_ONLY))
    {
      result = true;
    }
    return result;
  }

}
