-- A DT declaration whose first ware has processing details (box 44) and an output rate row
insert into Instance (id, type) values (707080001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707080001, 'PROCESSING', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, processingDocNumber) values (707080011, 1120, 707080001, 1, 1, 'P-17');
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707080012, 1120, 707080001, 2, 2);
insert into DTWare (id, type, declaration, wareIndex, sortIndex) values (707080013, 1120, 707080001, 3, 3);
insert into DTRateOutputWare (id, ware, sortIndex, outputRate) values (707080021, 707080011, 1, '98.5');
insert into DTRateOutputWare (id, ware, sortIndex, outputRate) values (707080022, 707080013, 1, '50');
