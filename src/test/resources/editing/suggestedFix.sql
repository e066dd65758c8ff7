-- A TD declaration that counts 9 places for wares of 3 and 4 packages
insert into Instance (id, type) values (707160001, 3516);
insert into TDDeclaration (id, outNumber, declarationDate, placeCount, ElectronicDocumentSign) values (707160001, 'QUICK-FIX', '2001-01-01', 9, 'ЭД');
insert into TDWare (id, type, declaration, wareIndex, sortIndex, pakageQuantity) values (707160011, 3601, 707160001, 1, 1, 3);
insert into TDWare (id, type, declaration, wareIndex, sortIndex, pakageQuantity) values (707160012, 3601, 707160001, 2, 2, 4);
