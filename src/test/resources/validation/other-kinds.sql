-- One document of each of the other kinds, each breaking some rules of its controls.
insert into Instance (id, type) values (9200000100, (select id from Type where name = 'EpiAutoDeclaration'));
insert into EpiDeclaration (id, declarationDate, electronicDocSign) values (9200000100, current_date, 'XX');
insert into Instance (id, type) values (9200000200, (select id from Type where name = 'EpiRailwayDeclaration'));
insert into EpiDeclaration (id, declarationDate, outNumber) values (9200000200, current_date, '12/3');
insert into Instance (id, type) values (9200000300, (select id from Type where name = 'EpiAirDeclaration'));
insert into EpiDeclaration (id, declarationDate, checkPointArriveDateTime) values (9200000300, current_date, '2024-01-31');
insert into Instance (id, type) values (9200000400, (select id from Type where name = 'ECDTDeclaration'));
insert into ECDeclaration (id, declarationDate) values (9200000400, current_date);
insert into Instance (id, type) values (9200000500, (select id from Type where name = 'Dcc1Declaration'));
insert into Dcc1Declaration (id, declarationDate) values (9200000500, current_date);
insert into Instance (id, type) values (9200000600, (select id from Type where name = 'Dts2Declaration'));
insert into Dts2Declaration (id, declarationDate, costMethodCode) values (9200000600, current_date, '1');
insert into Instance (id, type) values (9200000700, (select id from Type where name = 'STIm'));
insert into STDeclaration (id, declarationDate) values (9200000700, current_date);
-- the statistical form has two wares, their weights are summed
insert into Instance (id, type) values (9200000800, (select id from Type where name = 'StatDeclaration'));
insert into StatDeclaration (id, declarationDate) values (9200000800, current_date);
insert into StatWare (id, declaration, wareIndex, sortIndex, netWeight, grossWeight) values (9200000801, 9200000800, 1, 1, 1.5, 2.5);
insert into StatWare (id, declaration, wareIndex, sortIndex, netWeight, grossWeight) values (9200000802, 9200000800, 2, 2, 2.5, 3.5);
insert into Instance (id, type) values (9200000900, (select id from Type where name = 'PDDeclaration'));
insert into PDDeclaration (id, declarationDate, outNumber) values (9200000900, current_date, '1/2');
insert into Instance (id, type) values (9200001000, (select id from Type where name = 'NNCDeclaration'));
insert into NNCDeclaration (id, declarationDate, regNum) values (9200001000, current_date, '06/1');
insert into Instance (id, type) values (9200001100, (select id from Type where name = 'GuaranteeCertificate'));
insert into GuaranteeCertificate (id, declarationDate) values (9200001100, current_date);
-- box 12 (1400) is not the sum of the two wares' customs values (1401)
insert into Instance (id, type) values (9200001200, (select id from Type where name = 'FccpDeclaration'));
insert into FccpDeclaration (id, declarationDate, customCost) values (9200001200, current_date, 1400);
insert into FccpWares (id, declaration, wareIndex, customCost) values (9200001201, 9200001200, 1, 700.3);
insert into FccpWares (id, declaration, wareIndex, customCost) values (9200001202, 9200001200, 2, 700.3);
insert into Instance (id, type) values (9200001300, (select id from Type where name = 'DTUSFL'));
insert into AbstractDTDeclaration (id, declarationDate) values (9200001300, current_date);
insert into Instance (id, type) values (9200001400, (select id from Type where name = 'DTUtilizationFL'));
insert into AbstractDTDeclaration (id, declarationDate) values (9200001400, current_date);
-- two files of 10 MB: more than 15 MB together
insert into Instance (id, type) values (9200001500, (select id from Type where name = 'EADDeclaration'));
insert into EADDeclaration (id, declarationDate, outNumber) values (9200001500, current_date, '1/2');
insert into EADDocument (id, declaration, sortIndex, fileSize) values (9200001501, 9200001500, 1, 10485760);
insert into EADDocument (id, declaration, sortIndex, fileSize) values (9200001502, 9200001500, 2, 10485760);
