-- Two DT declarations, the first with two wares and their documents, and a third one
insert into Instance (id, type) values (811130001, 1010);
insert into Instance (id, type) values (811130002, 1010);
insert into Instance (id, type) values (811130003, 1010);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811130001, 'J-DL-1', '2010-01-01');
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811130002, 'J-DL-2', '2010-01-01');
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (811130003, 'J-XX-3', '2010-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811130011, 1110, 811130001, 1, 1, 'Bolts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811130012, 1110, 811130001, 2, 2, 'Nuts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (811130021, 1110, 811130002, 1, 1, 'Screws');
insert into DTPresentedDocument (id, ware, sortIndex, prDocumentNumber) values (811130031, 811130011, 1, 'D-1');
insert into DTPresentedDocument (id, ware, sortIndex, prDocumentNumber) values (811130032, 811130012, 1, 'D-2');
