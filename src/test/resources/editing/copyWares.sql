-- A DT declaration with two wares, the first with a presented document
insert into Instance (id, type) values (707010001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707010001, 'COPY-WARES', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (707010011, 1120, 707010001, 1, 1, 'Bolts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (707010012, 1120, 707010001, 2, 2, 'Nuts');
insert into DTPresentedDocument (id, ware, sortIndex, PrDocumentModeCodeCode, prDocumentNumber, prDocumentDate) values (707010021, 707010011, 1, '04021', 'INV-1', '2024-01-10');
