-- Interface WELL_IF, implemented by OIL_WELL and GAS_WELL (labelled) and WATER_WELL (no label).
INSERT INTO class (class_name, class_type) VALUES ('WELL_IF', 'INTERFACE');
INSERT INTO class (class_name, class_type, label) VALUES ('OIL_WELL', 'OBJECT', 'Oil well');
INSERT INTO class (class_name, class_type, label) VALUES ('GAS_WELL', 'OBJECT', 'Gas well');
INSERT INTO class (class_name, class_type) VALUES ('WATER_WELL', 'OBJECT');
INSERT INTO class_dependency (parent_class, child_class, dependency_type) VALUES ('WELL_IF', 'OIL_WELL', 'IMPLEMENTS');
INSERT INTO class_dependency (parent_class, child_class, dependency_type) VALUES ('WELL_IF', 'GAS_WELL', 'IMPLEMENTS');
INSERT INTO class_dependency (parent_class, child_class, dependency_type) VALUES ('WELL_IF', 'WATER_WELL', 'IMPLEMENTS');
