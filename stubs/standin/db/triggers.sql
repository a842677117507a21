-- Stand-in for the Oracle database's INSTEAD OF trigger that makes ov_calculation updatable,
-- backed by standin.db.Packages. Created after schema.sql.
CREATE TRIGGER OV_CALCULATION_UPDATE INSTEAD OF UPDATE ON OV_CALCULATION FOR EACH ROW CALL 'standin.db.Packages$CalculationViewUpdate';
